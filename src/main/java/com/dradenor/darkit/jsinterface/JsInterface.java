/*
 * Bridge object whose annotated methods are callable from page JavaScript in the WebView. It holds
 * the hosting context and uses it to start the in-app browser activity for a result, to launch
 * another app or its store listing, and to read account and location details through
 * AccountInformation. It also hands back a fixed recoloring script. openBrowser casts the context
 * to MainActivity, so for that call the context must be that activity.
 */
package com.dradenor.darkit.jsinterface;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.dradenor.darkit.ActivityBrowser;
import com.dradenor.darkit.MainActivity;
import com.dradenor.darkit.util.AccountInformation;

public class JsInterface {
  
  /**
   * Request code that MainActivity.onActivityResult matches to recognize the browser's result.
   */
  public static final int REQUEST_OPEN_BROWSER = 1;
  
  private Context context;
  /**
   * The no-argument constructor leaves context null, so setContext must be called before any
   * bridge method is used.
   */
  public JsInterface(){}
	public JsInterface(Context context) {
    this.context = context;
  }
  public Context getContext() {
    return context;
  }
  public void setContext(Context context) {
    this.context = context;
  }
	@JavascriptInterface
	public void openBrowser(String url, boolean back) {
	  // Null or empty URLs are ignored without starting anything.
	  if(url==null || url.isEmpty()){
	    return;
    }
    Intent intent = new Intent(context, ActivityBrowser.class);
    intent.putExtra("url", url);
    // from_browser is only added when back is true; otherwise the extra is absent rather than
    // false.
    if(back) intent.putExtra("from_browser", true);
    
    MainActivity act = (MainActivity)context;
    act.startActivityForResult(intent, REQUEST_OPEN_BROWSER);
	}
	
  /**
   * Starts a named launcher activity in a new task, tagging it with the same SOURCE extra the
   * e-mail launch uses. It is private and not annotated, so scripts cannot call it.
   */
  private void launchComponent(String packageName, String name) {
    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    launchIntent.setComponent(new ComponentName(packageName, name));
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    launchIntent.putExtra("SOURCE","DARKIT");
    context.startActivity(launchIntent);
  }	

	@JavascriptInterface
	public boolean openEmailApp() {
		final PackageManager packageManager = context.getPackageManager();
		String packageName = "br.darkit.darkitemail";
		String packageNameDebug = "br.darkit.darkitemail.debug";
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);

		if(null == intent){ // release build not installed, try the debug build
			intent = packageManager.getLaunchIntentForPackage(packageNameDebug);
		}
		// Whichever build was found gets the SOURCE extra before it is started.
		if (intent != null) {
			intent.putExtra("SOURCE","DARKIT");
			context.startActivity(intent);
		}
		else {
			// not installed, open the store page
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.darkit.darkitemail")));
		}
		// Returns true in every branch, including the store fallback, so the result does not tell
		// the caller whether the app was installed.
		return true;
	}
	
	@JavascriptInterface
	public String getCurrentEmail() {
		// Returns null when no account name matches the e-mail pattern.
		return AccountInformation.getEmailInformation(context);
	}
	
	@JavascriptInterface
	public String getCurrentCity() {
		// The city and state getters return null when no location, address or permission is
		// available, because getPosition catches the errors inside its lookup.
		return AccountInformation.getCity(context);
	}

	@JavascriptInterface
	public String getCurrentState() {
		return AccountInformation.getState(context);
	}
	
	/**
	 * The returned text uses jQuery as $. The bridge only returns it, so the page has to run it,
	 * and jQuery must be loaded there.
	 */
	@JavascriptInterface
	public String getMagicScript() {
		// jQuery script that recolors the page with green text on a black background
		return "$(\"a\").each(function(index,element){$(this).css(\"color\",\"#0F0\")});"+
		"\n$(\"span\").each(function(index,element){$(this).css(\"color\",\"#0F0\")});"+
		"\n$(\"span\").each(function(index,element){$(this).css(\"background-color\",\"#000\")});"+
		"\n$(\"body\").css(\"background-color\",\"#000\");" +
		"\n$(\"div\").each(function(){$(this).css(\"background-color\",\"#000\")});" +
		"\n$(\"div\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"p\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h1\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h2\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h3\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h4\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h5\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"h6\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"pre\").each(function(){$(this).css(\"background-color\",\"#000\")});" +
		"\n$(\"code\").each(function(){$(this).css(\"background-color\",\"#000\")});" +
		"\n$(\"b\").each(function(){$(this).css(\"color\",\"#0F0\")});" +
		"\n$(\"ul\").each(function(){$(this).css(\"background\",\"none\")});" +
		"\n$(\"button\").each(function(){$(this).css(\"color\",\"#0F0\")});";
	}
	
}
