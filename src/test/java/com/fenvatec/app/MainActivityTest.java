/*
 * Drives MainActivity under Robolectric through launch, the readiness poll behind its launch
 * overlay, the back button, downloads and closing. Two host shadows stand in for what
 * Robolectric's WebView stack lacks. Each test gets a fresh activity from launch, moves the main
 * looper's clock by hand with idle, and plays the page by answering whatever script the WebView
 * evaluated last. The order of idle, answer and press calls therefore decides what the activity
 * sees.
 */
package com.fenvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostServiceWorkerController.class, MainActivityTest.HostWebView.class})
public class MainActivityTest {
    /** The host's part that Robolectric lacks: a service worker controller for the Bridge to hand its client. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller whose settings are null and which drops any
            // client handed to it.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's WebView never draws, so the host completes a visual-state callback at once. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            // Completing inside the call means code waiting for the page to draw runs at once,
            // with no looper time passing.
            callback.onComplete(requestId);
        }
    }

    // Router answer for index 0 at the root path; with no WebView history it leads to the exit
    // dialog.
    private static final String ROOT = "{\"index\":0,\"path\":\"/\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    // Shadow of webView that records loaded URLs, evaluated scripts with their callbacks, and
    // reload and goBack counts.
    private ShadowWebView page;
    // Launch overlay: child 0 is the logo, child 1 the retry button.
    private FrameLayout overlay;

    @Before
    public void launch() {
        // The host's WebView package, which the Bridge checks for a minimum version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        // Must be set before setup, because setup runs the activity's creation, where the Bridge
        // reads it.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        page = shadowOf(webView);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Taking the content view's last child relies on the overlay being added after the
        // Bridge's own views.
        overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void launchLoadsTheAppUnderTheLaunchOverlay() {
        assertEquals(activity.getBridge().getAppUrl(), page.getLastLoadedUrl());
        assertFalse(webView.getSettings().supportMultipleWindows());
        assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(activity.getColor(R.color.bazerx_launch_background), ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView logo = (ImageView) overlay.getChildAt(0);
        assertEquals(R.drawable.bazerx_launch_full_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The default host screen is 320 px wide at density 1: 45% of it is 144 px.
        assertEquals(144, logo.getLayoutParams().width);
        // The retry button stays hidden until the load is slow.
        assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
    }

    @Test
    public void readyPageFadesTheOverlayAway() {
        // The first readiness question is asked 200 ms after launch.
        idle(200);
        assertTrue(asksReady());
        answer("false");
        idle(100);
        // A page event restarts the 200 ms poll; Capacitor's own listener asks the page its question.
        webView.getWebViewClient().onPageCommitVisible(webView, page.getLastLoadedUrl());
        // Without the restart, the question following the false answer at 200 ms would have come
        // at 400 ms, inside this window; restarted at 300 ms, it is due at 500 ms.
        idle(150);
        assertFalse(asksReady());
        idle(50);
        assertTrue(asksReady());
        answer("true");
        // Once the page answers true, the overlay fades and is detached from the content view
        // within 400 ms.
        idle(400);
        assertNull(overlay.getParent());
    }

    @Test
    public void slowLoadOffersARetryThatReloadsAndPollsAgain() {
        // 75 rounds of 200 ms bring the clock to 15 s after launch, each answering the readiness
        // question with false.
        for (int waited = 0; waited < 15_000; waited += 200) {
            idle(200);
            answer("false");
        }
        Button retry = (Button) overlay.getChildAt(1);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Past 15 s the poll slows to 1 s.
        ValueCallback<String> asked = page.getLastEvaluatedJavascriptCallback();
        idle(200);
        // The same callback shows no new question was asked in these 200 ms.
        assertSame(asked, page.getLastEvaluatedJavascriptCallback());
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        // Retry hides the button, reloads the page once and restarts the 200 ms poll, so a new
        // question follows.
        assertEquals(1, page.getReloadInvocations());
        idle(200);
        assertNotSame(asked, page.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void backTriesRouterWebViewHistoryAndRootBeforeAskingToLeave() {
        // A router index above 0 is handled inside the page by its own history.
        assertEquals("history.back()", back("{\"index\":2,\"path\":\"/shop\"}"));
        // A press within 350 ms of the last is ignored.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Had the press counted, the last script would be a new router question instead of
        // history.back().
        assertEquals("history.back()", page.getLastEvaluatedJavascript());
        page.setCanGoBack(true);
        // At router index 0 the WebView's own history is used next.
        back("{\"index\":0,\"path\":\"/shop\"}");
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        // An unreadable answer falls back to the path of the WebView's URL.
        webView.loadUrl("https://localhost/shop");
        // A "null" answer falls back to the URL's path, /shop, which is not the root, so the page
        // is sent to its origin's root.
        assertEquals("location.replace(location.origin + '/')", back("null"));
        back(ROOT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        back(ROOT);
        // A press while the dialog is open still asks the router but shows no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal and finishing run through the looper, so it is drained before checking.
        idle(0);
        assertFalse(dialog.isShowing());
        back(ROOT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadQueuesTheLinkWithThePageSessionOrHandsItOn() {
        String url = "https://localhost/files/report.pdf";
        // The cookie is set for the download URL so the queued request can be checked for it.
        CookieManager.getInstance().setCookie(url, "session=42");
        DownloadListener listener = page.getDownloadListener();
        listener.onDownloadStart(url, "BazerX-UA", "attachment; filename=\"report.pdf\"", "application/pdf", 1024);
        // A blob: link is dropped: neither queued nor handed on.
        listener.onDownloadStart("blob:https://localhost/1", "BazerX-UA", "", "application/pdf", 1024);
        // No activity was started, so the blob: link was not handed on.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // One request in total shows the blob: link was not queued either.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The request carries the page's cookie for that URL and the WebView's user agent.
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "BazerX-UA")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The file name comes from the Content-Disposition header and lands in the public
        // Downloads directory.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        // DownloadManager takes only http(s): another link goes to another app.
        listener.onDownloadStart("ftp://localhost/report.pdf", "BazerX-UA", "", "application/pdf", 1024);
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals(Uri.parse("ftp://localhost/report.pdf"), handedOn.getData());
    }

    @Test
    public void closeDismissesTheDialogAndStopsProbing() {
        idle(200);
        answer("false");
        // The first press of a test needs no 350 ms wait, since there is no earlier press to guard
        // against.
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(ROOT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        idle(1_000);
        // Before destroy, the next readiness question was due at 400 ms; none is asked in the
        // whole second after it.
        assertFalse(asksReady());
    }

    // Moves the main looper's clock forward, running every task that falls due; idle(0) runs only
    // what is already due.
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean asksReady() {
        // Recognises the readiness question by the selector it looks for.
        return page.getLastEvaluatedJavascript().contains("document.querySelector('main')");
    }

    /** Answers the page's last script as the page would, and returns that script. */
    private String answer(String result) {
        // Answers whichever script was evaluated last, so each call must directly follow the
        // script it means to answer.
        String script = page.getLastEvaluatedJavascript();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        return script;
    }

    /** Presses back once the last press's guard is over, answers the router script, and returns what followed. */
    private String back(String routerAnswer) {
        // 350 ms clears the guard against quick repeat presses.
        idle(350);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Every press first asks the router for its index and path.
        assertTrue(answer(routerAnswer).contains("__TSR_index"));
        return page.getLastEvaluatedJavascript();
    }
}
