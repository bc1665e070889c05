/*
 * Hosts a single WebView that loads a bundled local page and exposes a Java bridge to its scripts.
 * The Back key is routed through the page's history. The bridge can start a second browser
 * activity for a result. When that activity returns OK asking to go home, the WebView loads the
 * bundled index page and its history is cleared.
 */
package com.dradenor.darkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradenor.darkit.jsinterface.JsInterface;
import com.dradenor.darkit.util.AccountInformation;

public class MainActivity extends Activity {
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Carrega a pagina principal do DarkIt
		WebView pagina = findViewById(R.id.webViewMain);

		// Configurações
		pagina.getSettings().setJavaScriptEnabled(true);
		pagina.getSettings().setSupportZoom(true);
		// JavaScript is enabled, but pages loaded from file URLs may not read other file or
		// cross-origin content.
		pagina.getSettings().setAllowFileAccessFromFileURLs(false);
		pagina.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		pagina.setWebViewClient(new WebViewClient());
		pagina.setWebChromeClient(new WebChromeClient());
		// Scripts reach the bridge under the name JsInterface. The bridge holds this activity as
		// its context and later casts it back to MainActivity.
		pagina.addJavascriptInterface(new JsInterface(this), "JsInterface");
		pagina.loadUrl("file:///android_asset/black.html");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		// Teste para obter o email do usuario
		Log.d("foo", "Email: " + AccountInformation.getEmailInformation(this));
		
		// The returned city is discarded; the call only runs the location lookup.
		AccountInformation.getCity(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		WebView pagina = findViewById(R.id.webViewMain);

		boolean response = false;
		

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// On these start-page URLs finish() is called first, and the history check below still
			// runs afterwards. When there is no history, the default key handling applies.
			if ((pagina.getUrl().contains("presentation.html"))|| (pagina.getUrl().contains("black.html"))|| (pagina.getUrl().contains("#/main"))|| (pagina.getUrl().endsWith("#/"))) {
				finish();
			}
			
			if (pagina.canGoBack()) {
				pagina.goBack();
				response = true;
			}
			else {
				response = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			response = super.onKeyDown(keyCode, event);
		}

		return response;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == JsInterface.REQUEST_OPEN_BROWSER) {
			// go_home is read from the result extras, defaulting to false. Clearing history stops
			// Back from returning to pages from before this reset.
			if (resultCode == RESULT_OK && data.getExtras().getBoolean("go_home", false)) {
				WebView pagina = findViewById(R.id.webViewMain);
				pagina.loadUrl("file:///android_asset/index.html");
				pagina.clearHistory();
			}
		}
	}
}
