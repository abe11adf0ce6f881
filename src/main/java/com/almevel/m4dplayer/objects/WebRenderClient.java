package com.almevel.m4dplayer.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevel.m4dplayer.JZone;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

/**
 * The {@link WebViewClient} used by an {@link OffscreenWebView}
 */
class WebRenderClient extends WebViewClient {

    /**
     * Monitor for pageLoaded; onPageFinished notifies all waiters on it.
     */
    private final Object lock = new Object();

    // Set when the page has been loaded
    boolean pageLoaded;
    // Set when the current loading is aborted
    private boolean aborted;
    // Set once the proxy credentials have been supplied
    private boolean proxyAuthDone;
    // Cleared when the page has finished loading
    boolean loading;

    private OffscreenWebView webView;
    private JZone zone;

    private boolean loadError;

    private boolean redirectedToBlank;


    /**
     * Create a WebViewClient
     */
    WebRenderClient(OffscreenWebView webView, JZone zone) {
        this.webView = webView;
        this.zone = zone;
        pageLoaded = false;
        aborted = false;
        proxyAuthDone = false;
        loading = true;
        loadError = false;
        redirectedToBlank = false;
    }


    /**
     * Detect if a redirection to 'about:blank' is fired
     * and abort the loading
     *
     * @param url
     * @return Whether a redirection to 'about:blank' is detected
     */
    private boolean handleBlankRedirect(String url) {
        // The match is by substring anywhere in the URL, so a URL that only carries "about:blank"
        // or "m4d:end" in a parameter also ends the zone.
        if (url.contains("about:blank") || url.contains("m4d:end")) {
            redirectedToBlank = true;
            // The zone is marked completed and switched to infinite record mode before the abort
            // flag is raised.
            zone.setCompleted();
            zone.switchDurationType(true /* forceInfiniteRecordMode*/);
            aborted = true; // Stop the loading
            LogUtil.warning("M4DWebViewClient", "abordLoadingAction",
                            "Redirection to 'about:blank' detected");
            // Returning true stops the WebView from loading this URL.
            return true;
        } else {
            return false;
        }
    }


    /**
     * Return true when a redirection to 'about:blank' fired
     */
    public boolean isRedirectedToBlank() { return this.redirectedToBlank; }


    /**
     * Return true if the current loading was aborted.
     *
     * @return True if the current loading was aborted, false otherwise
     */
    public boolean isAborted() {
        return aborted;
    }


    /**
     * Return true if the background page is loaded
     *
     * @return True if the background page is loaded
     */
    public boolean isPageLoaded() { return pageLoaded; }


    /**
     * Retrieve the loading error status
     *
     * @return true if an error occurred
     */
    public boolean isLoadError() {
        return loadError;
    }


    /**
     * Abort the current loading
     */
    public void abort() {
        aborted = true;
    }


    /**
     * Callback function calling after page loaded
     * @param view WebView targeted
     * @param url
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        // loading is cleared outside the lock. pageLoaded is set and waiters are woken inside it,
        // so a thread waiting on lock sees pageLoaded true when it wakes.
        loading = false;
        synchronized (lock) {
            pageLoaded = true;
            lock.notifyAll();

            // The zone script runs on every finished page, still under the lock. Its result is
            // ignored.
            if (zone.needScriptJS()) {
                webView.evaluateJavascript(zone.getScriptJS(), value -> {});
            }
        }
    }


    /**
     * Callback function calling at beginning of page loading
     * @param view WebView targeted
     * @param url
     * @param favicon
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each call starts a new ClientWatchdog thread, so every page start gets its own watchdog.
        new Thread(new ClientWatchdog(this)).start();
    }


    /**
     * Callback function when a resource fails to load.<br><br>
     * Flags a loading error when the main frame fails to load.
     *
     * @param view    The WebView that is initiating the callback.
     * @param request The original request.
     * @param error   Information about the error.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // Negative codes are the WebViewClient ERROR_* failures. Errors on subresources never
            // set loadError.
            if (error.getErrorCode() < 0) {
                LogUtil.error("WebRender.java", "onReceivedError", String.format("unable to load web page %s: %s", zone.getMediaUrl(), error.getDescription()));
                loadError = true;
            }
        }
    }


    /**
     * Callback function when an authentication is required
     * @param view WebView targeted
     * @param handler
     * @param host
     * @param realm
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        boolean isProxyRequired = false;

        // Proxy credentials are offered only once. After that, a challenge from the zone's own host
        // gets the zone's HTTP credentials, and any other host's challenge is cancelled.
        if (!proxyAuthDone) {
            try {
                // System.getProperty returns null when no proxy is configured, and the
                // NullPointerException that follows is caught, leaving isProxyRequired false.
                isProxyRequired = System.getProperty("http.proxyHost").equalsIgnoreCase(host);
            } catch (Exception e) {
                // no proxy required
            }
        }
        if (isProxyRequired) {

            Context context = Util.getContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String user = preferences.getString("pref_proxy_login_key", "");
            String password = preferences.getString("pref_proxy_pwd_key", "");

            handler.proceed(user, password);
            proxyAuthDone = true;  // Don't try anymore
        } else if (host.equalsIgnoreCase(Uri.parse(zone.getBrowserUrl()).getHost())) {
            handler.proceed(zone.getHttpAuthUser(), zone.getHttpAuthPassword());
        } else {
            handler.cancel();
        }
    }


    /**
     * Callback function calling when receiving HTTP error like 404
     * Detect bad HTTP status code and log an error
     *
     * @param view          WebView targeted
     * @param request
     * @param errorResponse
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only 4xx and 5xx statuses on the main frame count as a load error.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400 && errorResponse.getStatusCode() < 600) {
            LogUtil.error("WebRender.java", "onReceivedHttpError", String.format("unable to load web page %s: %s", zone.getMediaUrl(), errorResponse.toString()));
            loadError = true;
        }
    }


    /**
     * Called when the scale applied to the WebView has changed.
     *
     * @param view      The WebView that is initiating the callback.
     * @param oldScale  The old scale factor
     * @param newScale  The new scale factor
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }


    /**
     * Give the host application a chance to take over the control when a new url loading action to
     * be performed.
     *
     * @param view The WebView that is initiating the callback.
     * @param request The information of a new url loading action.
     * @return True if the host application wants to leave the current WebView and handle the url itself,
     *         otherwise return false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads go through handleBlankRedirect, so old and new WebView versions behave
        // alike.
        return handleBlankRedirect(request.getUrl().toString());
    }


    /**
     * Give the host application a chance to take over the control when a new url loading action to
     * be performed.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @return True if the host application wants to leave the current WebView and handle the url itself,
     *         otherwise return false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleBlankRedirect(url);
    }

}
