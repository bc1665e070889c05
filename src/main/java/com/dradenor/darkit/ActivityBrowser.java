/*
 * Hosts a DarkItWebView as a small browser: it loads the address handed over in the starting
 * intent, wires the URL field and the navigation buttons to the page, and reacts to the page's
 * callbacks. Page-start, page-finish and icon callbacks update the URL field and the favicon, and
 * they show or hide the waiting overlay. Keyboard callbacks hide and restore the bottom bar. The
 * conversion button flips the page's conversion flag and reloads. The home button ends the
 * activity with a result the caller can act on.
 */
package com.dradenor.darkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradenor.darkit.webkit.DarkItWebView;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ActivityBrowser extends RoboActivity implements DarkItWebView.ConversionCallback,
        DarkItWebView.SoftKeyboardEventsListener, View.OnClickListener {
    @InjectView(R.id.pagina) private DarkItWebView pagina;
    @InjectView(R.id.contentView) private View contentView;
    @InjectView(R.id.controlsView) private LinearLayout controlsView;
    @InjectView(R.id.faviconView) private ImageView faviconView;
    @InjectView(R.id.edtUrl) private EditText edtUrl;
    @InjectView(R.id.btGo) private Button btGo;
    @InjectView(R.id.black) private View black;
    @InjectView(R.id.waiting) private View waiting;
    @InjectView(R.id.waitingTxt) private TextView waitingTxt;
    @InjectView(R.id.bottonBar) private LinearLayout bottonBar;
    @InjectView(R.id.controlsViewBottom) private LinearLayout controlsViewBottom;
    @InjectView(R.id.btback) private Button btback;
    @InjectView(R.id.btForward) private Button btForward;
    @InjectView(R.id.btRefresh) private Button btRefresh;
    @InjectView(R.id.btUnconvert) private ImageButton btUnconvert;
    @InjectView(R.id.btHome) private Button btHome;
    @InjectResource(R.drawable.convert) private Drawable drawConvert;
    @InjectResource(R.drawable.unconvert) private Drawable drawUnconvert;
    @InjectResource(R.drawable.default_icon) private Drawable defaultIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // The cast requires the default_icon resource to decode as a bitmap; any other drawable
        // type fails here at startup.
        pagina.setDefaultFavicon(((BitmapDrawable) defaultIcon).getBitmap());
        pagina.addConversionCallback(this);
        pagina.setKeyboardEventListener(this);
        // All six buttons share the one onClick below, which tells them apart by view id.
        for (View button : new View[] {btGo, btback, btForward, btRefresh, btUnconvert, btHome}) {
            button.setOnClickListener(this);
        }
        // The "url" extra is put on the intent by the main screen's openBrowser bridge; it is
        // passed on unchanged, and the page turns bare words or hosts into a full address.
        pagina.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btGo:
            pagina.loadUrl(edtUrl.getText().toString());
            break;
        case R.id.btback:
            pagina.goBack();
            break;
        case R.id.btForward:
            pagina.goForward();
            break;
        case R.id.btRefresh:
            pagina.reload();
            break;
        case R.id.btUnconvert:
            // The icon shows the opposite action: unconvert while conversion is on, convert while
            // it is off. The reload makes the new setting apply to the page already shown.
            pagina.setConversionEnabled(!pagina.isConversionEnabled());
            btUnconvert.setImageDrawable(pagina.isConversionEnabled() ? drawUnconvert : drawConvert);
            pagina.reload();
            break;
        case R.id.btHome:
            // The go_home extra tells the main activity to return to its start page when it
            // receives this result.
            setResult(RESULT_OK, new Intent().putExtra("go_home", true));
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first; only with no history left does the default handling
        // close the browser.
        if (keyCode == KeyEvent.KEYCODE_BACK && pagina.canGoBack()) {
            pagina.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageStarted(DarkItWebView view, String url, Bitmap favicon, boolean changingDomain) {
        // Shows the address the engine reports, which may differ from what was typed (for example,
        // with a trailing slash added).
        edtUrl.setText(url);
        showIcon(favicon);
        setWaitingVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(DarkItWebView view, String url) {
        // Either the page finishing or its icon arriving hides the overlay, whichever comes first.
        setWaitingVisibility(View.GONE);
    }

    @Override
    public void onReceivedIcon(DarkItWebView view, Bitmap icon) {
        showIcon(icon);
        setWaitingVisibility(View.GONE);
    }

    /**
     * A null icon (none found yet, or none at all) falls back to the injected default, so a
     * previous site's icon never lingers.
     */
    private void showIcon(Bitmap icon) {
        if (icon != null) {
            faviconView.setImageBitmap(icon);
        }
        else {
            faviconView.setImageDrawable(defaultIcon);
        }
    }

    /**
     * The spinner, its caption and the black backdrop always change together, so the overlay is
     * never left half shown.
     */
    private void setWaitingVisibility(int visibility) {
        waiting.setVisibility(visibility);
        waitingTxt.setVisibility(visibility);
        black.setVisibility(visibility);
    }

    // INVISIBLE, not GONE: the page keeps its height, so its measure does not flip the keyboard state back
    @Override
    public void onShowSoftKeyboard(Context context) {
        bottonBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHideSoftKeyboard(Context context) {
        bottonBar.setVisibility(View.VISIBLE);
    }
}
