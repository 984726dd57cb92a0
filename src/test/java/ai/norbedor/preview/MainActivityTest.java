/*
 * Drives MainActivity under Robolectric by launching it from the package's launch intent and then
 * calling its WebViewClient directly, as the engine would, in place of real page loads. launch and
 * bind must run in that order. bind must run again after each recreate, because the fields hold
 * the views and client of whichever activity instance was current when they were read. Time-based
 * cases advance the main looper with idleFor. Whether the page or the error state is showing is
 * judged only by the visibility of the WebView and the error panel.
 */
package ai.norbedor.preview;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static ai.norbedor.preview.NavigationPolicy.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test plays the WebView engine: it calls the WebViewClient that MainActivity set. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A portal path distinct from HOME, so tests can tell a retry of the failed page from a fall
     * back to HOME.
     */
    private static final String PAGE = HOME + "account";
    private static final String EXTERNAL = "https://other.example/";

    /**
     * Set by launch and refreshed by bind; after recreate they still point at the destroyed
     * instance until bind runs again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Robolectric shadow of web: it records loaded URLs, history entries and goBack calls, and
     * hands back the client MainActivity registered.
     */
    private ShadowWebView engine;
    /**
     * Error panel; its child at index 1 is the control that retry clicks.
     */
    private ViewGroup error;
    private WebViewClient client;

    /**
     * Uses the real launch intent so the manifest's launcher entry is what starts the activity; a
     * non-null state is given to setup as saved instance state.
     */
    private void launch(Bundle state) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        if (state == null) controller.setup();
        else controller.setup(state);
        bind();
    }

    private void bind() {
        activity = controller.get();
        // Expects the content root's first child to hold the notice at index 0, the WebView at 1
        // and the error panel at 2; reordering that layout breaks every test here.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(1);
        engine = shadowOf(web);
        error = (ViewGroup) root.getChildAt(2);
        client = engine.getWebViewClient();
    }

    /**
     * Hand-built saved state holding only the retry URL, with no WebView history, so restore paths
     * without history can be reached.
     */
    private static Bundle saved(String retryUrl) {
        Bundle state = new Bundle();
        state.putString("retry_url", retryUrl);
        return state;
    }

    /**
     * Fixed-answer request: isRedirect is always false and headers are empty, so tests vary only
     * URL, method, frame and gesture.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A main-frame GET with no gesture, the shape of an ordinary link the page follows.
     */
    private static WebResourceRequest get(String url) {
        return request(url, "GET", true, false);
    }

    /**
     * Runs main-looper tasks due within the given time; Duration.ZERO runs only what is already
     * due, such as work posted by a callback.
     */
    private static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void retry() {
        error.getChildAt(1).performClick();
    }

    private void assertPage() {
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }

    private void assertError() {
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test public void launcherStartsWithNoticeAndHomeInARestrictedWebView() {
        launch(null);
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        TextView notice = (TextView) ((ViewGroup) web.getParent()).getChildAt(0);
        assertEquals("内部预览 · 不用于上架", notice.getText().toString());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The launch loads HOME itself, so a load is already being tracked before any override
        // call.
        assertEquals(HOME, engine.getLastLoadedUrl());
        assertPage();
    }

    @Test public void portalNavigationStaysInsideAndBecomesTheTrackedLoad() {
        launch(null);
        assertFalse(client.shouldOverrideUrlLoading(web, get(PAGE)));
        // Subframe requests are expected to pass through this hook, even off the portal and with
        // POST.
        assertFalse(client.shouldOverrideUrlLoading(web, request(EXTERNAL, "POST", false, false)));
        client.onPageFinished(web, PAGE);
        // PAGE's finish must have cancelled the 20-second timeout, which shows the accepted
        // override made PAGE the tracked URL.
        idleFor(Duration.ofSeconds(20));
        assertPage();
    }

    @Test public void gestureLinkOpensInAnotherAppAndOthersAreCancelled() {
        launch(null);
        // An off-portal main-frame GET with a gesture is consumed and handed to another app
        // through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request(EXTERNAL, "GET", true, true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(EXTERNAL, started.getDataString());
        // Without a gesture, or with POST, the navigation is still consumed, but no activity
        // starts, as the final null confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, request(EXTERNAL, "GET", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(EXTERNAL, "POST", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void linkThatNoAppCanOpenShowsAToast() {
        launch(null);
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent, as for this tel: link, so the toast path runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+4930123", "GET", true, true)));
        assertEquals("没有可打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test public void refusedMainFrameRequestGetsAnEmpty403AndTheErrorPanel() throws IOException {
        launch(null);
        // Allowed requests get null so the engine loads them itself; an off-portal subframe is not
        // refused here.
        assertNull(client.shouldInterceptRequest(web, get(PAGE)));
        assertNull(client.shouldInterceptRequest(web, request(EXTERNAL, "GET", false, false)));
        idleFor(Duration.ZERO);
        assertPage();
        // A main-frame POST to the portal fails allowsMainFrame, so an empty 403 marked no-store
        // comes back.
        WebResourceResponse refused = client.shouldInterceptRequest(web, request(HOME, "POST", true, false));
        assertEquals(403, refused.getStatusCode());
        assertEquals("no-store", refused.getResponseHeaders().get("Cache-Control"));
        assertEquals(-1, refused.getData().read());
        // The panel is checked only after the looper is flushed, since the switch is not expected
        // inside the interception callback.
        idleFor(Duration.ZERO);
        assertError();
    }

    @Test public void pageStartingOutsideThePortalIsStoppedAndRetryStaysInside() {
        launch(null);
        client.shouldOverrideUrlLoading(web, get(PAGE));
        // A main-frame start off the portal after PAGE was accepted shows the panel at once; retry
        // reloads PAGE, not the outside URL.
        client.onPageStarted(web, EXTERNAL, null);
        assertError();
        retry();
        assertPage();
        assertEquals(PAGE, engine.getLastLoadedUrl());
    }

    @Test public void mainFrameErrorShowsThePanelAndRetryReloadsTheFailedPage() {
        launch(null);
        // Errors for a subframe resource leave the screen alone; only the main-frame error below
        // switches it.
        client.onReceivedError(web, request(HOME + "logo.png", "GET", false, false), null);
        client.onReceivedHttpError(web, request(HOME + "logo.png", "GET", false, false), null);
        assertPage();
        client.onReceivedError(web, get(PAGE), null);
        // A finish arriving after the error must not hide the panel again.
        client.onPageFinished(web, PAGE);
        assertError();
        retry();
        assertPage();
        assertEquals(PAGE, engine.getLastLoadedUrl());
    }

    @Test public void httpErrorOnARefusedUrlRetriesThePageBeingLoaded() {
        launch(null);
        client.shouldOverrideUrlLoading(web, get(PAGE));
        // The failing URL lies off the portal, so retry targets the last accepted page, PAGE,
        // instead.
        client.onReceivedHttpError(web, get(EXTERNAL), null);
        assertError();
        retry();
        assertEquals(PAGE, engine.getLastLoadedUrl());
    }

    @Test public void loadThatDoesNotFinishIn20SecondsShowsTheErrorPanel() {
        launch(null);
        // The launch load of HOME never finishes here: at 19 s the page still shows, and at 20 s
        // the panel appears.
        idleFor(Duration.ofSeconds(19));
        assertPage();
        idleFor(Duration.ofSeconds(1));
        assertError();
    }

    @Test public void onlyTheFinishOfTheCurrentUrlCancelsTheTimeout() {
        launch(null);
        client.onPageStarted(web, PAGE, null);
        // Finishing HOME while PAGE is the current load leaves the timeout running.
        client.onPageFinished(web, HOME);
        idleFor(Duration.ofSeconds(20));
        assertError();

        // A second launch replaces the controller and every field, so this half starts from a
        // fresh activity.
        launch(null);
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        idleFor(Duration.ofSeconds(20));
        assertPage();
    }

    @Test public void backFromTheErrorPanelShowsThePageAndGoesBackOrLoadsHomeForAnOutsideEntry() {
        // Saved retry URL PAGE plus history EXTERNAL, HOME, PAGE, with PAGE failing.
        launch(saved(PAGE));
        engine.pushEntryToHistory(EXTERNAL);
        engine.pushEntryToHistory(HOME);
        engine.pushEntryToHistory(PAGE);
        client.onReceivedError(web, get(PAGE), null);
        // The first back leaves the panel for the page, with the WebView at HOME and PAGE still
        // the last explicit load.
        activity.onBackPressed();
        assertPage();
        assertEquals(HOME, web.getUrl());
        assertEquals(PAGE, engine.getLastLoadedUrl());
        // After the second back, exactly one goBack has run in all, and HOME was loaded because
        // the entry behind lies outside the portal.
        activity.onBackPressed();
        assertEquals(1, engine.getGoBackInvocations());
        assertEquals(HOME, engine.getLastLoadedUrl());
    }

    @Test public void backFromTheErrorPanelWithNoHistoryLoadsHome() {
        launch(saved(PAGE));
        client.onReceivedError(web, get(PAGE), null);
        // With no history, back from the panel loads HOME and keeps the activity open.
        activity.onBackPressed();
        assertPage();
        assertEquals(HOME, engine.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test public void backWithNothingToGoBackToFinishes() {
        launch(null);
        // On the page with nothing to go back to, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void failureRetryUrlAndHistorySurviveRecreation() {
        launch(null);
        engine.pushEntryToHistory(HOME);
        engine.pushEntryToHistory(PAGE);
        client.onReceivedError(web, get(PAGE), null);
        // recreate saves and restores through a new activity; the panel, the WebView URL and the
        // history must all come back.
        controller.recreate();
        bind();
        assertError();
        assertEquals(PAGE, web.getUrl());
        assertTrue(web.canGoBack());
        retry();
        assertEquals(PAGE, engine.getLastLoadedUrl());
    }

    @Test public void restoredPageStillLoadingIsTrackedWithANewTimeout() {
        launch(null);
        // A history entry with no finish means the page is still loading when the activity is
        // recreated.
        engine.pushEntryToHistory(PAGE);
        controller.recreate();
        bind();
        // This finish cancels the restored load's own timeout; after the next recreate no finish
        // arrives, so a fresh timeout fires at 20 s.
        client.onPageFinished(web, PAGE);
        idleFor(Duration.ofSeconds(20));
        assertPage();
        controller.recreate();
        bind();
        idleFor(Duration.ofSeconds(20));
        assertError();
    }

    @Test public void savedUrlLoadsWithoutHistoryAndFallsBackToHomeOutsideThePortal() {
        launch(null);
        client.shouldOverrideUrlLoading(web, get(PAGE));
        controller.recreate();
        bind();
        // The URL accepted by the override is restored with no history and loaded again.
        assertEquals(PAGE, engine.getLastLoadedUrl());
        // A saved off-portal URL is not loaded; HOME is loaded instead.
        launch(saved(EXTERNAL));
        assertEquals(HOME, engine.getLastLoadedUrl());
    }

    @Test public void formResubmissionIsDeclined() {
        launch(null);
        List<Integer> sent = new ArrayList<>();
        Handler target = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
        // Of the two messages, only the first, dontResend, is sent, so the form is not posted
        // again.
        client.onFormResubmission(web, target.obtainMessage(1), target.obtainMessage(2));
        idleFor(Duration.ZERO);
        assertEquals(List.of(1), sent);
    }
}
