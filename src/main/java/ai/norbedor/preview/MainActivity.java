/*
 * Hosts a single HTTPS origin in a WebView and swaps to an error panel with a retry button
 * whenever a main-frame load fails, is refused by NavigationPolicy, or does not finish within 20
 * seconds. Every navigation passes through beginLoad, which records attemptedUrl, clears
 * loadFailed and re-arms the single pending timeout. showError cancels that timeout, sets
 * loadFailed and picks an internal retryUrl, while onPageFinished cancels it and reveals the page
 * only if nothing failed. Back-stack history, retryUrl and the failure flag are saved and restored
 * across recreation.
 */
package ai.norbedor.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class MainActivity extends Activity {
    private static final String HOME = NavigationPolicy.HOME;

    private WebView web;
    private LinearLayout error;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one timeout is pending at a time; startLoadTimeout always cancels the previous one
     * first.
     */
    private Runnable loadTimeout;
    /**
     * Set by showError and cleared only by beginLoad; while true, the timeout does nothing and
     * onPageFinished keeps the error panel up.
     */
    private boolean loadFailed;
    /**
     * Last URL handed to beginLoad, compared against by the timeout and by onPageFinished to tell
     * the current load from stale ones.
     */
    private String attemptedUrl = HOME;
    /**
     * Target of the retry button; showError only ever sets it to an internal URL or HOME.
     */
    private String retryUrl = HOME;

    /**
     * Arms tracking without navigating, so it also suits callers where the WebView is already
     * navigating on its own.
     */
    private void beginLoad(String url) {
        attemptedUrl = url;
        loadFailed = false;
        startLoadTimeout(url);
    }

    /**
     * beginLoad runs before loadUrl so the timeout and failure flag are already reset when WebView
     * callbacks for this load arrive.
     */
    private void loadPage(String url) {
        beginLoad(url);
        web.loadUrl(url);
    }

    private void cancelLoadTimeout() {
        if (loadTimeout != null) handler.removeCallbacks(loadTimeout);
        loadTimeout = null;
    }

    private void startLoadTimeout(String requestedUrl) {
        cancelLoadTimeout();
        loadTimeout = () -> {
            // A timeout is dropped if the load already failed or a different URL has started since
            // it was armed.
            if (loadFailed || !requestedUrl.equals(attemptedUrl)) return;
            showError(requestedUrl);
            // showError runs first so loadFailed is already true if stopping the load reports a
            // finished page, and onPageFinished then leaves the error panel visible.
            web.stopLoading();
        };
        handler.postDelayed(loadTimeout, 20_000);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(Color.WHITE);
        if (getResources().getBoolean(R.bool.show_internal_notice)) {
            TextView notice = new TextView(this);
            notice.setText("内部预览 · 不用于上架");
            notice.setPadding(16, 12, 16, 12);
            root.addView(notice);
        }

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page that starts outside the allowed origin, for example after a redirect, is
                // stopped; showError(null) falls back to attemptedUrl or HOME for the retry.
                if (url == null || !isInternal(Uri.parse(url))) {
                    view.stopLoading();
                    showError(null);
                    return;
                }
                // Track the URL that is now loading.
                beginLoad(url);
            }

            // WebView calls this off the UI thread, which is why showError is posted to the view;
            // refused main-frame requests such as a POST get an empty 403 marked no-store.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                if (request.isForMainFrame() && !NavigationPolicy.allowsMainFrame(
                        request.getUrl().toString(), request.getMethod())) {
                    view.post(() -> showError(null));
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            new ByteArrayInputStream(new byte[0]));
                }
                // Returning null lets the WebView fetch the resource normally.
                return null;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are not filtered here.
                if (!request.isForMainFrame()) {
                    return false;
                }
                Uri uri = request.getUrl();
                if (NavigationPolicy.allowsMainFrame(uri.toString(), request.getMethod())) {
                    beginLoad(uri.toString());
                    return false;
                }
                // Only gesture-backed GET links may leave the app; every other refused navigation
                // is silently cancelled by returning true.
                if ("GET".equals(request.getMethod())
                        && NavigationPolicy.canOpenExternal(uri.toString(), request.hasGesture())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(MainActivity.this, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                if (req.isForMainFrame()) {
                    // The URL is passed only if the policy allows it, so a failed disallowed
                    // request never becomes the retry target.
                    showError(NavigationPolicy.allowsMainFrame(req.getUrl().toString(), req.getMethod())
                        ? req.getUrl().toString() : null);
                }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
                if (req.isForMainFrame()) {
                    showError(NavigationPolicy.allowsMainFrame(req.getUrl().toString(), req.getMethod())
                        ? req.getUrl().toString() : null);
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // A finish for a different URL, such as a stale page, leaves the current timeout
                // running.
                if (url != null && url.equals(attemptedUrl)) cancelLoadTimeout();
                if (!loadFailed && NavigationPolicy.isInternal(url)) {
                    showPage();
                }
            }

            // Answering with dontResend declines every form resubmission without prompting.
            @Override public void onFormResubmission(
                WebView view, Message dontResend, Message resend) {
                // Decline resubmitting form data.
                dontResend.sendToTarget();
            }
        });
        // Height 0 with weight 1 makes the WebView fill whatever space the notice leaves.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText("页面暂时无法加载，请检查网络后重试。");
        message.setPadding(24, 24, 24, 24);
        error.addView(message);
        Button retry = new Button(this);
        retry.setText("重新加载");
        retry.setOnClickListener(v -> { showPage(); loadPage(retryUrl); });
        error.addView(retry);
        error.setVisibility(View.GONE);
        root.addView(error);
        setContentView(root);

        boolean loaded = false;
        if (state != null) {
            retryUrl = state.getString("retry_url", HOME);
            if (!NavigationPolicy.isInternal(retryUrl)) retryUrl = HOME;
            Bundle history = state.getBundle("web_history");
            // restoreState returns null when it cannot restore, in which case the page is loaded
            // fresh below.
            if (history != null && web.restoreState(history) != null) {
                if (state.getBoolean("load_failed")) showError(retryUrl);
                else {
                    String current = web.getUrl();
                    // If the restored current URL is not internal, retryUrl is tracked instead.
                    attemptedUrl = NavigationPolicy.isInternal(current) ? current : retryUrl;
                    // Restored page still loading: keep the timeout running.
                    if (web.getProgress() < 100) startLoadTimeout(attemptedUrl);
                }
                loaded = true;
            }
        }
        // With no saved state this loads HOME; with saved state but no usable history, for example
        // when it was too large to save, it loads the checked retryUrl.
        if (!loaded) loadPage(state != null ? retryUrl : HOME);
    }

    static boolean isInternal(Uri uri) {
        return uri != null && NavigationPolicy.isInternal(uri.toString());
    }

    private void showError(String failedUrl) {
        cancelLoadTimeout();
        loadFailed = true;
        // Example: showError(null) after attemptedUrl was an internal page keeps that page as the
        // retry target; if neither URL is internal, HOME is used.
        retryUrl = NavigationPolicy.isInternal(failedUrl) ? failedUrl
            : NavigationPolicy.isInternal(attemptedUrl) ? attemptedUrl : HOME;
        web.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

    private void showPage() {
        error.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        Bundle history = new Bundle();
        web.saveState(history);
        // The history is marshalled only to measure its size; bundles over 131072 bytes are
        // dropped, so a restore then reloads retry_url instead.
        Parcel encoded = Parcel.obtain();
        try {
            history.writeToParcel(encoded, 0);
            // Only keep the WebView history if it is small enough.
            if (encoded.dataSize() <= 131072) {
                state.putBundle("web_history", history);
            }
        } finally {
            encoded.recycle();
        }
        // After a failure the retry target is saved, otherwise the URL being loaded or shown.
        state.putString("retry_url", loadFailed ? retryUrl : attemptedUrl);
        state.putBoolean("load_failed", loadFailed);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        if (error.getVisibility() == View.VISIBLE) {
            // Show the WebView again before navigating away from the failure.
            showPage();
            if (web.canGoBack()) goBack();
            else loadPage(HOME);
        }
        else if (web.canGoBack()) goBack();
        else super.onBackPressed();
    }

    /**
     * Callers check canGoBack first, so the index of the previous entry is at least zero.
     */
    private void goBack() {
        WebBackForwardList history = web.copyBackForwardList();
        String previous = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
        // A non-internal previous entry is never revisited; HOME is loaded in its place.
        if (!NavigationPolicy.isInternal(previous)) {
            loadPage(HOME);
            return;
        }
        // Tracks the entry being returned to so its timeout and onPageFinished match.
        beginLoad(previous);
        web.goBack();
    }

    @Override protected void onDestroy() {
        // Cancelled before destroy so a pending timeout cannot reach the destroyed WebView.
        cancelLoadTimeout();
        web.destroy();
        super.onDestroy();
    }
}
