package com.dradenor.darkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dradenor.darkit.jsinterface.JsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does, and prints what the main screen shows; given an address,
 * opens it in the dark browser through the page bridge. Kept out of the test run:
 * mvn -q test -Dtest=AppStart [-Durl=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Nothing is asserted; it only prints, so it passes whatever the screen shows.
     */
    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView pagina = main.findViewById(R.id.webViewMain);
        Object bridge = shadowOf(pagina).getJavascriptInterface("JsInterface");
        System.out.println("Main WebView shows: " + pagina.getUrl());
        System.out.println("JsInterface registered: " + (bridge != null));

        // Without -Durl only the main screen is started and the browser step is skipped.
        String url = System.getProperty("url");
        if (url != null) {
            ((JsInterface) bridge).openBrowser(url, false);
            // Robolectric records the started intent but launches nothing, so the browser is built
            // from that intent.
            Intent started = shadowOf(main).getNextStartedActivity();
            ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class, started).setup().get();
            System.out.println("Browser loaded: " + ((WebView) browser.findViewById(R.id.pagina)).getUrl());
        }
    }
}
