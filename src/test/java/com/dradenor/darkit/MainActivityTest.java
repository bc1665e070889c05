/*
 * Checks MainActivity and the JavaScript bridge it registers on its main WebView, under
 * Robolectric. Each test starts a fresh activity and fetches the bridge object registered as
 * "JsInterface". The bridge's calls are then checked against Robolectric's account, location and
 * package shadows, and against the geocoder shadow declared here. The bundled assets are also read
 * to confirm how the start page leads into the main page.
 */
package com.dradenor.darkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dradenor.darkit.jsinterface.JsInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FixedGeocoder.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView pagina;
    private JsInterface bridge;

    /** The device's geocoder: Robolectric's own keeps its addresses per instance, out of a test's reach. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so it is shared by every geocoder instance the activity creates and by every
         * test; start resets it.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and the limit and returns the list set by the test.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Before
    public void start() {
        // Cleared before the activity starts so an address left by a previous test cannot leak in.
        FixedGeocoder.addresses = Collections.emptyList();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pagina = activity.findViewById(R.id.webViewMain);
        bridge = (JsInterface) shadowOf(pagina).getJavascriptInterface("JsInterface");
    }

    @Test
    public void startShowsStartPageThatLeadsToMainPage() throws Exception {
        // The start page replaces itself with index.html, and index.html calls openBrowser through
        // the bridge.
        assertEquals("file:///android_asset/black.html", pagina.getUrl());
        assertTrue(pagina.getSettings().getJavaScriptEnabled());
        // JavaScript is on, but file pages cannot reach other file or cross-origin content.
        assertFalse(pagina.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(pagina.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(bridge);
        assertTrue(asset("black.html").contains("location.replace(\"index.html\")"));
        assertTrue(asset("index.html").contains("JsInterface.openBrowser("));
    }

    @Test
    public void backKeyGoesBackElsewhereAndFinishesAtRootPage() {
        shadowOf(pagina).pushEntryToHistory("file:///android_asset/index.html#/main");
        shadowOf(pagina).pushEntryToHistory("file:///android_asset/index.html#/settings");

        // From #/settings, back moves to #/main and keeps the activity open; a second back at
        // #/main finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertEquals("file:///android_asset/index.html#/main", pagina.getUrl());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openBrowserStartsBrowserForResultOnlyWithAnAddress() {
        // An empty or null address starts nothing.
        bridge.openBrowser("", false);
        bridge.openBrowser(null, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.openBrowser("example.com", true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The address is passed on as typed, and the boolean argument is carried as the
        // from_browser extra.
        assertEquals(JsInterface.REQUEST_OPEN_BROWSER, started.requestCode);
        assertEquals(ActivityBrowser.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("example.com", started.intent.getStringExtra("url"));
        assertTrue(started.intent.getBooleanExtra("from_browser", false));
    }

    @Test
    public void openEmailAppPrefersReleaseThenDebugThenStore() {
        // With nothing installed, a store page is opened; a debug build is used once present, and
        // the release build is preferred once it too is installed.
        bridge.openEmailApp();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=br.darkit.darkitemail", store.getDataString());

        install("br.darkit.darkitemail.debug");
        bridge.openEmailApp();
        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals("br.darkit.darkitemail.debug", debug.getComponent().getPackageName());
        assertEquals("DARKIT", debug.getStringExtra("SOURCE"));

        install("br.darkit.darkitemail");
        bridge.openEmailApp();
        Intent release = shadowOf(activity).getNextStartedActivity();
        assertEquals("br.darkit.darkitemail", release.getComponent().getPackageName());
        assertEquals("DARKIT", release.getStringExtra("SOURCE"));
    }

    @Test
    public void currentEmailIsTheMostFrequentAccountAddress() {
        // With no accounts, the result is null.
        assertNull(bridge.getCurrentEmail());

        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("once@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("twice@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("twice@example.com", "com.example"));
        shadowOf(accounts).addAccount(new Account("not an address", "com.example"));
        shadowOf(accounts).addAccount(new Account("not an address", "com.google"));
        shadowOf(accounts).addAccount(new Account("not an address", "org.example"));
        assertEquals("twice@example.com", bridge.getCurrentEmail());
    }

    @Test
    public void cityAndStateComeFromTheGeocodedLastLocation() {
        assertNull(bridge.getCurrentCity());
        assertNull(bridge.getCurrentState());

        LocationManager locations = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        Location here = new Location(locations.getBestProvider(new Criteria(), false));
        here.setLatitude(-23.55);
        here.setLongitude(-46.63);
        shadowOf(locations).simulateLocation(here);
        // A location with no geocoded address still gives null.
        assertNull(bridge.getCurrentCity());

        Address address = new Address(Locale.getDefault());
        address.setLocality("São Paulo");
        address.setAdminArea("SP");
        FixedGeocoder.addresses = Collections.singletonList(address);
        // The city comes from the address's locality and the state from its admin area.
        assertEquals("São Paulo", bridge.getCurrentCity());
        assertEquals("SP", bridge.getCurrentState());
    }

    @Test
    public void magicScriptRecoloursWithJQuery() {
        String script = bridge.getMagicScript();
        // The script is jQuery code that starts by iterating links and sets every div's background
        // to black.
        assertTrue(script.startsWith("$(\"a\").each("));
        assertTrue(script.contains("$(\"div\").each(function(){$(this).css(\"background-color\",\"#000\")});"));
    }

    private void install(String packageName) {
        // Registers a launcher activity with a MAIN/LAUNCHER filter, so the package manager can
        // resolve a launch intent for the package.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    private String asset(String name) throws Exception {
        // Reads a bundled asset as UTF-8 text.
        try (InputStream input = activity.getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
