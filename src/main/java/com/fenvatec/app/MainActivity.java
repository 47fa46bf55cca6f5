/*
 * Covers the app's first page load with a full-screen logo overlay and handles back presses and
 * file downloads for the bridge's WebView. After the bridge exists, a repeating probe runs a
 * script in the page until the header and main are laid out and main has text, then waits for that
 * frame to be drawn before fading the overlay out. A launch timer shows a retry button after a
 * long wait, and a retry reloads the page and restarts the probe. Back presses ask the page for
 * its router index and path, and the choice of action is left to BackNavigationPolicy.
 */
package com.fenvatec.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Main-looper handler, so probes and the back-guard reset run on the UI thread; onDestroy
     * clears every callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SplashLaunchState launchState;
    private FrameLayout launchOverlay;
    private Button retryButton;
    private AlertDialog exitDialog;
    /**
     * Set once the overlay fade starts and never cleared, so probing stops for good.
     */
    private boolean dismissing;
    /**
     * True while a back press is being handled, so presses made meanwhile are ignored.
     */
    private boolean handlingBack;
    /**
     * True while a readiness script is in flight, so checks never overlap.
     */
    private boolean checkingPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts the launch timer before anything else, on a clock that keeps counting even when
        // wall time changes.
        launchState = new SplashLaunchState(SystemClock.uptimeMillis());
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Registered on the builder before super.onCreate, which builds the bridge; each page load
        // or commit restarts the readiness probe.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView webView) { scheduleProbe(); }
            @Override public void onPageCommitVisible(WebView webView, String url) { scheduleProbe(); }
        });
        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView to cover or probe.
        if (bridge == null) return;
        showLaunchOverlay();
        setupWebViewLikeMobileBrowser();
        // The system splash fades out in 160 ms, and the custom overlay beneath it stays until the
        // page is ready.
        splashScreen.setOnExitAnimationListener(provider -> provider.getView().animate().alpha(0f).setDuration(160)
                .setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(provider::remove).start());
        scheduleProbe();
    }

    private void showLaunchOverlay() {
        launchOverlay = new FrameLayout(this);
        launchOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.bazerx_launch_background));
        // Clickable so touches on the overlay don't reach the WebView under it.
        launchOverlay.setClickable(true);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.bazerx_launch_full_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("BazerX");
        // Placeholder 1x1 size; the layout listener below sets the real size.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(1, 1, Gravity.CENTER);
        launchOverlay.addView(logo, logoParams);
        launchOverlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Logo side is 45% of the shorter overlay side, capped at 180 dp and at least 1 px;
            // e.g. 1080 px wide at density 2 gives min(486, 360) = 360.
            int target = Math.max(1, Math.min(Math.round(Math.min(r - l, b - t) * 0.45f), dp(180)));
            if (logoParams.width != target) {
                logoParams.width = target;
                logoParams.height = target;
                logo.setLayoutParams(logoParams);
            }
        });
        retryButton = new Button(this);
        retryButton.setText("লোড হতে দেরি হচ্ছে · আবার চেষ্টা করুন");
        retryButton.setTextColor(ContextCompat.getColor(this, R.color.bazerx_launch_text));
        retryButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bazerx_launch_retry)));
        retryButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonParams.setMargins(dp(20), dp(16), dp(20), dp(40));
        launchOverlay.addView(retryButton, buttonParams);
        // Retry restarts the 15-second window, hides the button, reloads and probes again.
        retryButton.setOnClickListener(v -> {
            launchState.retry(SystemClock.uptimeMillis());
            retryButton.setVisibility(View.GONE);
            bridge.getWebView().reload();
            scheduleProbe();
        });
        // Added over the existing content so it sits above the WebView.
        addContentView(launchOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setupWebViewLikeMobileBrowser() {
        WebView webView = bridge.getWebView();
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // A second press while the script result is pending returns here.
                if (handlingBack || isFinishing() || isDestroyed()) return;
                handlingBack = true;
                // Reads the router's history index and the current path from the page.
                String script = "(function(){return {index:Number((history.state||{}).__TSR_index)||0,path:location.pathname};})()";
                webView.evaluateJavascript(script, raw -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Fallback path taken from the WebView URL, used when the script result isn't
                    // a JSON object.
                    String path = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()).getPath();
                    int index = 0;
                    try {
                        JSONObject state = new JSONObject(raw);
                        index = state.optInt("index", 0);
                        path = state.optString("path", path);
                    } catch (Exception ignored) {}
                    BackNavigationPolicy.Action action = BackNavigationPolicy.decide(index, webView.canGoBack(), path);
                    // E.g. index 2 goes back in page history; index 0, no WebView history and path
                    // "/orders" replaces the page with the site root.
                    switch (action) {
                        case WEB_HISTORY -> webView.evaluateJavascript("history.back()", null);
                        case NATIVE_HISTORY -> webView.goBack();
                        case HOME -> webView.evaluateJavascript("location.replace(location.origin + '/')", null);
                        case CONFIRM_EXIT -> confirmExit();
                    }
                    // Presses stay blocked for 350 ms after the action, giving the navigation time
                    // to start.
                    handler.postDelayed(() -> handlingBack = false, 350);
                });
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                // blob: and data: URLs are dropped here; any other URL the request rejects throws
                // and falls to the catch.
                if (url.startsWith("blob:") || url.startsWith("data:")) return;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                // Sends the WebView's cookies and user agent so the download request carries the
                // page's session.
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimeType));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            } catch (Exception ignored) {
                // If enqueueing fails, another app is asked to open the URL; a failure there is
                // silently dropped.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignoredAgain) {}
            }
        });
    }

    private void confirmExit() {
        // Keeps repeated presses from stacking dialogs.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("BazerX বন্ধ করবেন?")
                .setNegativeButton("থাকুন", (d, w) -> d.dismiss())
                .setPositiveButton("বের হন", (d, w) -> finish())
                .create();
        exitDialog.show();
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 180 dp at density 2.75 gives 495 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending probe.
     */
    private final Runnable probe = this::checkHomeReady;
    private void scheduleProbe() {
        if (dismissing || isFinishing() || isDestroyed()) return;
        handler.removeCallbacks(probe);
        // Only one probe is pending at a time; it polls every 200 ms, slowing to 1 second once the
        // retry button is due.
        handler.postDelayed(probe, launchState != null && launchState.needsRetry(SystemClock.uptimeMillis()) ? 1_000L : 200L);
    }

    private void checkHomeReady() {
        if (bridge == null || launchOverlay == null || dismissing || isDestroyed()) return;
        // Probing continues while the retry button is visible.
        if (launchState.needsRetry(SystemClock.uptimeMillis())) retryButton.setVisibility(View.VISIBLE);
        // With a script still running, this tick only reschedules.
        if (checkingPage) { scheduleProbe(); return; }
        checkingPage = true;
        WebView webView = bridge.getWebView();
        // The page counts as ready once header and main are laid out and main has real content.
        String script = "(function(){var m=document.querySelector('main'),h=document.querySelector('header');"
                + "return !!(m&&h&&m.getBoundingClientRect().height>0&&m.innerText.trim().length>30"
                + "&&h.getBoundingClientRect().height>0);})()";
        webView.evaluateJavascript(script, result -> {
            // Cleared first so the next probe can run whatever the result.
            checkingPage = false;
            if (dismissing || isDestroyed()) return;
            if ("true".equals(result)) {
                // Dismisses only once a frame showing the current content is ready to draw, so the
                // overlay doesn't fade onto a blank page.
                webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long requestId) { dismissLaunchOverlay(); }
                });
            } else scheduleProbe();
        });
    }

    private void dismissLaunchOverlay() {
        if (dismissing || isDestroyed() || launchOverlay == null) return;
        dismissing = true;
        // Marks the launch ready, so needsRetry stays false from now on.
        launchState.markReady();
        handler.removeCallbacks(probe);
        launchOverlay.animate().alpha(0f).setDuration(320)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    // The overlay is removed from its parent only after the fade ends.
                    if (launchOverlay.getParent() instanceof ViewGroup) ((ViewGroup) launchOverlay.getParent()).removeView(launchOverlay);
                }).start();
    }

    @Override public void onDestroy() {
        // Closes an open exit dialog before the window goes away.
        if (exitDialog != null) exitDialog.dismiss();
        // Drops pending probes and the back-guard reset, so none run after destroy.
        handler.removeCallbacksAndMessages(null);
        if (launchOverlay != null) launchOverlay.animate().cancel();
        super.onDestroy();
    }
}
