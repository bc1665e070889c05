/*
 * Drives ActivityBrowser under Robolectric, opening it the way the app does. The main activity's
 * page bridge is asked to open an address, and the intent it launches then starts the browser.
 * Page events are simulated through the shadow WebView's client. Background icon searches go to a
 * paused executor so each test decides when they finish. A loopback HTTP server supplies real
 * pages and an icon for the favicon test.
 */
package com.dradenor.darkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dradenor.darkit.jsinterface.JsInterface;
import com.dradenor.darkit.webkit.DarkItWebView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivityBrowserTest {
    /**
     * Holds queued tasks until runAll, letting a test observe the state while an icon search is
     * still pending.
     */
    private final PausedExecutorService iconSearches = new PausedExecutorService();
    private HttpServer site;
    private MainActivity main;
    private ActivityBrowser browser;
    private DarkItWebView pagina;

    @Before
    public void holdIconSearches() {
        // Routes AsyncTask work into the paused executor before any activity exists, so no search
        // runs on its own.
        ShadowPausedAsyncTask.overrideExecutor(iconSearches);
    }

    @After
    public void stopSite() {
        // Drops tasks that never ran so they cannot reach a later test; site is null in tests that
        // serve nothing.
        iconSearches.shutdownNow();
        if (site != null) {
            site.stop(0);
        }
    }

    /**
     * The next started activity is the intent openBrowser launched, so the browser's getIntent
     * carries the "url" extra exactly as on a device.
     */
    private void open(String url) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView mainPage = main.findViewById(R.id.webViewMain);
        ((JsInterface) shadowOf(mainPage).getJavascriptInterface("JsInterface")).openBrowser(url, false);
        browser = Robolectric.buildActivity(ActivityBrowser.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pagina = browser.findViewById(R.id.pagina);
    }

    /**
     * performClick goes through the listener installed in onCreate, exercising the real dispatch
     * in onClick.
     */
    private void click(int id) {
        browser.findViewById(id).performClick();
    }

    /**
     * Runs the queued background work, then idles the main looper so the results those tasks post
     * reach the views.
     */
    private void finishIconSearches() {
        iconSearches.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseLoadsTheNormalisedAddressAndShowsItWithTheWaitingViews() {
        open("example.com");
        assertEquals("http://example.com", pagina.getUrl());

        shadowOf(pagina).getWebViewClient().onPageStarted(pagina, "http://example.com/", null);
        assertEquals("http://example.com/", ((EditText) browser.findViewById(R.id.edtUrl)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.waiting).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.black).getVisibility());
    }

    @Test
    public void goLoadsTypedWordsAsSearch() {
        open("example.com");
        ((EditText) browser.findViewById(R.id.edtUrl)).setText("dark mode");
        click(R.id.btGo);
        // Text with a space is sent as a search, with the space encoded as %20.
        assertEquals("https://www.google.com.br/search?q=dark%20mode", pagina.getUrl());
    }

    @Test
    public void backForwardAndRefreshDriveThePage() {
        open("example.com");
        // The history now ends at b, so back gives a and forward gives b again.
        shadowOf(pagina).pushEntryToHistory("http://example.com/a");
        shadowOf(pagina).pushEntryToHistory("http://example.com/b");

        click(R.id.btback);
        assertEquals("http://example.com/a", pagina.getUrl());
        click(R.id.btForward);
        assertEquals("http://example.com/b", pagina.getUrl());
        click(R.id.btRefresh);
        assertEquals(1, shadowOf(pagina).getReloadInvocations());

        // The back key returns true because history remains, and it navigates rather than
        // finishing.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://example.com/a", pagina.getUrl());
    }

    @Test
    public void conversionScriptIsInjectedOnlyWhileConversionIsOn() throws Exception {
        open("example.com");
        ImageButton button = browser.findViewById(R.id.btUnconvert);

        // Conversion starts enabled, so the first click turns it off.
        click(R.id.btUnconvert);
        assertFalse(pagina.isConversionEnabled());
        assertEquals(R.drawable.convert, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(1, shadowOf(pagina).getReloadInvocations());
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, "http://example.com/");
        // With conversion off, finishing a page evaluates no script at all.
        assertNull(shadowOf(pagina).getLastEvaluatedJavascript());
        assertEquals(View.GONE, browser.findViewById(R.id.waiting).getVisibility());

        click(R.id.btUnconvert);
        assertEquals(R.drawable.unconvert, shadowOf(button.getDrawable()).getCreatedFromResId());
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, "http://example.com/");
        String script;
        try (InputStream input = browser.getAssets().open("js/darkitScript.js")) {
            // The injected script carries the asset Base64-encoded without line breaks, so the
            // encoded text must appear verbatim.
            script = Base64.encodeToString(input.readAllBytes(), Base64.NO_WRAP);
        }
        assertTrue(shadowOf(pagina).getLastEvaluatedJavascript().contains(script));
    }

    @Test
    public void homeEndsTheBrowserAndBringsBackTheMainPage() {
        open("example.com");
        click(R.id.btHome);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

        // Hands the browser's result back to the main activity, which should reload index.html and
        // clear its history.
        shadowOf(main).receiveResult(browser.getIntent(), Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        WebView mainPage = main.findViewById(R.id.webViewMain);
        assertEquals("file:///android_asset/index.html", mainPage.getUrl());
        assertTrue(shadowOf(mainPage).wasClearHistoryCalled());
    }

    @Test
    public void siteIconIsFoundDownloadedAndShownElseTheDefault() throws Exception {
        // A 5 by 3 image is easy to tell apart from the default icon by its size.
        BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        ImageIO.write(image, "png", icon);
        // Port 0 lets the system pick a free port; the real port is read back after start.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/", "text/html", "<html><head><link rel=\"icon\" href=\"/icon.png\"></head><body>Hi</body></html>".getBytes(StandardCharsets.UTF_8));
        serve("/meta", "text/html", "<html><head><meta itemprop=\"image\" content=\"/icon.png\"></head></html>".getBytes(StandardCharsets.UTF_8));
        serve("/plain", "text/html", "<html><head></head><body>No icon</body></html>".getBytes(StandardCharsets.UTF_8));
        serve("/icon.png", "image/png", icon.toByteArray());
        site.start();
        // The "/" page declares its icon with a link tag, "/meta" declares it with an itemprop
        // image meta tag, and "/plain" declares none, which should give the default icon.
        String address = "http://127.0.0.1:" + site.getAddress().getPort();

        open(address + "/");
        ImageView faviconView = browser.findViewById(R.id.faviconView);
        // The overlay stays up while the icon search is held in the executor.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.waiting).getVisibility());
        finishIconSearches();
        Bitmap shown = ((BitmapDrawable) faviconView.getDrawable()).getBitmap();
        assertEquals(5, shown.getWidth());
        assertEquals(3, shown.getHeight());
        // The icon's arrival hides the overlay.
        assertEquals(View.GONE, browser.findViewById(R.id.waiting).getVisibility());

        ((EditText) browser.findViewById(R.id.edtUrl)).setText(address + "/plain");
        click(R.id.btGo);
        finishIconSearches();
        assertEquals(R.drawable.default_icon, shadowOf(faviconView.getDrawable()).getCreatedFromResId());

        ((EditText) browser.findViewById(R.id.edtUrl)).setText(address + "/meta");
        click(R.id.btGo);
        finishIconSearches();
        assertEquals(5, ((BitmapDrawable) faviconView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void bottomControlsMakeWayForTheSoftKeyboard() {
        open("example.com");
        View bottonBar = browser.findViewById(R.id.bottonBar);
        pagina.setBottom(400); // Robolectric's WebView leaves its frame to the absent web engine
        // Measuring the page at 200 pixels inside its 400-pixel frame reads as the keyboard
        // opening; measuring back at 400 reads as it closing.
        pagina.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(View.INVISIBLE, bottonBar.getVisibility());
        pagina.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, bottonBar.getVisibility());
    }

    /**
     * HttpServer picks the longest matching prefix, so "/icon.png", "/meta" and "/plain" win over
     * "/". Each request gets a 200 response with a fixed length, the given type and the same body.
     */
    private void serve(String path, String type, byte[] body) {
        site.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
