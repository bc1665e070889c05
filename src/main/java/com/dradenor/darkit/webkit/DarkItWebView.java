/*
 * A WebView subclass that loads pages, injects a bundled asset script into them while conversion
 * is enabled, and keeps a favicon for the current site. It reports page and icon events to a
 * single ConversionCallback. loadUrl turns typed input into a URL, records it as the start URL,
 * clears the favicon and starts a background icon search. The clients installed in initWebView
 * then update that shared favicon and inject the script, while gotFavicon stops WebView's own
 * icons from replacing one a finished search delivered. onMeasure also reports soft keyboard show
 * or hide from height changes.
 */
package com.dradenor.darkit.webkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradenor.darkit.jsinterface.JsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DarkItWebView extends WebView {
    private ConversionCallback callback;
    /**
     * Read on page finish and on title receipt; when false no script is injected and
     * onPageFinished is forwarded to the callback instead.
     */
    private boolean conversionEnabled = true;
    private List<String> cssList = new ArrayList<>();
    /**
     * Null after each loadUrl until an icon arrives; getFavicon then falls back to defaultFavicon.
     */
    private Bitmap favicon = null;
    /**
     * Kept so that a touch icon URL reported by the page can cancel the search loadFavicon
     * started.
     */
    private AsyncTask<String, Void, Void> initialIconSearch = null;
    /**
     * The URL last passed through loadUrl, used in onPageStarted to decide whether navigation
     * changed domain.
     */
    private String startUrl;
    private Bitmap defaultFavicon = null;
    /**
     * Reset on every page start and set when an icon task finishes with a callback registered;
     * while set, onReceivedIcon no longer replaces favicon.
     */
    private boolean gotFavicon;
    private Context context;
    private SoftKeyboardEventsListener softKeyboardListener;

    public DarkItWebView(Context context) {
        super(context);
        this.context = context;
        // isInEditMode is true in layout previews, so no settings, JavaScript bridge or clients
        // are installed there.
        if (!isInEditMode()) {
            this.initWebView();
        }

    }

    public DarkItWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (!isInEditMode()) {
            this.initWebView();
        }

    }

    public DarkItWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        if (!isInEditMode()) {
            this.initWebView();
        }
    }

    @TargetApi(21)
    public DarkItWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        if (!isInEditMode()) {
            this.initWebView();
        }
    }

    /**
     * Same setup as the other constructors; privateBrowsing is only handed to WebView.
     */
    public DarkItWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        this.context = context;
        if (!isInEditMode()) {
            this.initWebView();
        }
    }

    public boolean isConversionEnabled() {
        return conversionEnabled;
    }

    public void setConversionEnabled(boolean conversionEnabled) {
        this.conversionEnabled = conversionEnabled;
    }

    public Bitmap getDefaultFavicon() {
        return defaultFavicon;
    }

    public void setDefaultFavicon(Bitmap defaultFavicon) {
        this.defaultFavicon = defaultFavicon;
    }

    /**
     * JavaScript is enabled because both the injected script and JsInterface need it; pages loaded
     * from files may not reach other origins or other files, while plain file and content access
     * stay on.
     */
    @TargetApi(16)
    private void initWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Exposes the JsInterface instance to page scripts as the global object named JsInterface.
        addJavascriptInterface(new JsInterface(context), "JsInterface");

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link load inside this view.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap pageFavicon) {
                boolean changingDomain = false;
                if (getDomain(url) != null && (startUrl == null || (!getDomain().equals(getDomain(url)) && !getDomain().equals(getDomain(startUrl))))) {
                    changingDomain = true;
                }
                if (callback != null)
                    callback.onPageStarted((DarkItWebView) view, url, pageFavicon != null ? pageFavicon : getFavicon(), changingDomain);
                // A page icon replaces an existing favicon only on a domain change, so navigation
                // within a site keeps the icon already found.
                if (pageFavicon != null && (favicon == null || changingDomain))
                    favicon = pageFavicon;
                // Lets onReceivedIcon store icons for the new page until an icon task completes.
                gotFavicon = false;
            }

            @Override
            @TargetApi(19)
            public void onPageFinished(WebView view, String url) {
                if (conversionEnabled) {
                    // With conversion on, the callback's onPageFinished is not called.
                    injectScriptFile(view, "js/darkitScript.js");
                }
                else if (callback != null) {
                    callback.onPageFinished((DarkItWebView) view, url);
                }
            }

        });

        setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Injecting again when the title arrives can run the script before the page
                // finishes, so one page may get the script several times.
                if(conversionEnabled)
                    injectScriptFile(view, "js/darkitScript.js");
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // The callback is told of every icon, even when the stored favicon is kept.
                if (!gotFavicon) {
                    favicon = icon;
                }

                if (callback != null) {
                    callback.onReceivedIcon((DarkItWebView) view, icon);
                }
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, final String url, boolean precomposed) {
                // A touch icon URL supersedes the initial search; passing two arguments makes the
                // task download params[1] directly, the empty first one only making the length
                // two.
                if (initialIconSearch != null) {
                    initialIconSearch.cancel(true);
                }
                generateIconSearchTask().execute("", url);
            }
        });
    }

    public void addCss(String css) {
        cssList.add(css);
    }

    public void clearCssList() {
        cssList.clear();
    }

    public void addConversionCallback(ConversionCallback callback) {
        this.callback = callback;
    }

    /**
     * The css text goes inside a double-quoted JavaScript string unchanged, so it must not hold
     * unescaped double quotes or line breaks.
     */
    private String formatCssInjector(String css) {
        return "var css = \"" +
                css +
                "\";" +
                "var style=document.createElement(\"style\",\"fuu\");" +
                "style.type=\"text/css\";" +
                "style.innerHTML= css;" +
                "document.getElementsByTagName(\"head\")[0].appendChild(style);";
    }

    @Override
    public Bitmap getFavicon() {
        // Still null when neither an icon nor a default was set.
        return favicon != null ? favicon : defaultFavicon;
    }

    private boolean isValidUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        // Lower-cased before matching the whole string against Android's WEB_URL pattern.
        Matcher m = p.matcher(url.toLowerCase());
        return m.matches();
    }

    public void loadUrlInstant(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        if (!isValidUrl(url) && !URLUtil.isNetworkUrl(url)) {
            if (isValidUrl("http://" + url) && URLUtil.isNetworkUrl("http://" + url)) {
                url = "http://" + url;
            }
            else {
                url = "https://www.google.com.br/search?q=" + Uri.encode(url);
            }
        }

        if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://") && !url.startsWith("ftps://"))
            //FIXME: review possible protocol prefixes
            url = "http://" + url;

        startUrl = url;
        // Cleared so the previous site's icon does not carry over to the new one.
        favicon = null;
        super.loadUrl(url);
        // The icon search fetches the page a second time with Jsoup, in parallel with the WebView
        // load.
        loadFavicon(url);
    }

    public void loadFavicon(String url) {
        // A single argument makes the task parse the page's head for an icon link.
        initialIconSearch = generateIconSearchTask();
        initialIconSearch.execute(url);
    }

    public String getDomain() {
        return getDomain(getUrl());
    }

    private String getDomain(String url) {
        String domain = null;
        try {
            URI uri = new URI(url);
            if (uri.getHost() != null) {
                domain = uri.getHost().startsWith("www") ? uri.getHost().substring(4) : uri.getHost();
            }
        }
        catch (URISyntaxException e) {}
        return domain;
    }

    private AsyncTask<String, Void, Void> generateIconSearchTask() {
        return new AsyncTask<String, Void, Void>() {
            // Carries the decoded icon from the background thread to onPostExecute.
            private Bitmap myBitmap = null;

            @Override
            protected Void doInBackground(String... params) {
                try {
                    String imageUrl;
                    Element el;
                    // Tries, in the page's head, the first link to a png, jpg or jpeg, then a meta
                    // itemprop=image, then a link to an ico; the abs: prefix resolves relative
                    // addresses against the page URL.
                    if (params.length == 1) {
                        imageUrl = null;

                        Document doc = Jsoup.connect(params[0]).get();
                        el = doc.head().select("link[href~=.*\\.(png|jpg|jpeg)]").first();
                        if (el != null)
                            imageUrl = el.attr("abs:href");
                        else {

                            el = doc.head().select("meta[itemprop=image]").first();
                            if (el != null)
                                imageUrl = el.attr("abs:content");
                            else {
                                el = doc.head().select("link[href~=.*\\.(ico)]").first();
                                if (el != null)
                                    imageUrl = el.attr("abs:href");
                            }
                        }

                        // With no candidate the task ends with myBitmap null, and onPostExecute
                        // still reports that null icon.
                        if (el == null || imageUrl == null)
                            return null;
                    }
                    else {
                        imageUrl = params[1];
                    }

                    if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://") && !imageUrl.startsWith("file://") && !imageUrl.startsWith("ftp://")) {
                        StringBuilder tmp = new StringBuilder("http:");
                        if (!imageUrl.startsWith("//")) {
                            tmp.append("//");
                        }
                        tmp.append(imageUrl);
                        imageUrl = tmp.toString();
                    }

                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // Data that is not a decodable image yields null, leaving the stored favicon
                    // unchanged.
                    myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
                catch (IOException e) {
                    // A malformed URL is an IOException too, so it ends here with no icon.
                    myBitmap = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread; only a non-null bitmap replaces favicon, and gotFavicon
                // is set only when a callback exists.
                if (myBitmap != null)
                    favicon = myBitmap;
                if (callback != null) {
                    gotFavicon = true;
                    callback.onReceivedIcon(DarkItWebView.this, myBitmap);
                }
            }

        };
    }

    // a proposed height below the current one is taken as the soft keyboard being shown
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: current height 1800 and proposed 1000 reports show; an equal or larger proposal
        // reports hide, so hide fires on every such measure pass.
        int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        if (softKeyboardListener != null) {
            if(actualHeight > proposedHeight){
                softKeyboardListener.onShowSoftKeyboard(context);
            }else{
                softKeyboardListener.onHideSoftKeyboard(context);
            }
        }

        // The superclass call sets the measured size, which every onMeasure must do.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setKeyboardEventListener(SoftKeyboardEventsListener listener) {
        softKeyboardListener = listener;
    }

    /**
     * Reads the whole asset and Base64-encodes it so the text fits in a single-quoted JavaScript
     * literal, decoded in the page with atob. The wrapper function is run immediately, queued on
     * jQuery's document ready twice and again after 500 ms, so the script must tolerate running
     * several times and the ready calls need $ on the page.
     */
    private void injectScriptFile(WebView view, String scriptFile) {
        try {
            InputStream input = context.getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String injector = "(function() {\n" +
                "var parent = document.getElementsByTagName('head').item(0);"+
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.innerHTML = window.atob('" + encoded + "');" +
                "parent.appendChild(script)})";

            ValueCallback<String> ignoreResult = new ValueCallback<String>(){
                @Override
                public void onReceiveValue(String value){}
            };

            // Each call is a separate evaluation, so one that throws in the page does not stop the
            // others.
            view.evaluateJavascript(injector + "()", ignoreResult);
            view.evaluateJavascript("$( document ).ready" + injector, ignoreResult);
            view.evaluateJavascript("$( document ).ready" + injector, ignoreResult);
            view.evaluateJavascript("setTimeout(" + injector + ",500)", ignoreResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same injection through a javascript: URL, sent through loadUrlInstant so loadUrl's
     * normalization cannot rewrite it into a web address or search.
     */
    private void injectScriptFileByUrl(WebView view, String scriptFile) {
        try {
            InputStream input = context.getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String url = "javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.innerHTML = window.atob('" + encoded + "');" +
                "parent.appendChild(script)})()";
            if (view instanceof DarkItWebView) {
              ((DarkItWebView)view).loadUrlInstant(url);
            } else {
              view.loadUrl(url);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One callback at a time; addConversionCallback replaces any earlier one.
     */
    public interface ConversionCallback {
        public void onPageStarted(DarkItWebView view, String url, Bitmap favicon, boolean changingDomain);

        public void onPageFinished(DarkItWebView view, String url);

        public void onReceivedIcon(DarkItWebView view, Bitmap icon);
    }



    /**
     * Both methods receive the view's Context and are called from onMeasure on every measure pass
     * while a listener is set.
     */
    public interface SoftKeyboardEventsListener {
        void onShowSoftKeyboard(Context context);
        void onHideSoftKeyboard(Context context);
    }
}
