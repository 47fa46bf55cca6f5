package com.fenvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostServiceWorkerController.class})
public class MainActivityTest {
    /** The host's part that Robolectric lacks: a service worker controller for the Bridge to hand its client. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private FrameLayout overlay;

    @Before
    public void launch() {
        // The host's WebView package, which the Bridge checks for a minimum version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        page = shadowOf(webView);
        ViewGroup content = activity.findViewById(android.R.id.content);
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
        assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
    }
}
