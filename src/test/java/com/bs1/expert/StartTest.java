/*
 * Checks MainActivity's one-time startup: the bridge registers the StatusBarStyle plugin, and the
 * WebView gets its background, settings and clients, which must survive a pause and resume.
 */
package com.bs1.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheBridgeAndConfiguresTheWebViewOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge().getPlugin("StatusBarStyle"));
        WebView webView = activity.getBridge().getWebView();
        // Alpha 0xFF makes the WebView background opaque.
        assertEquals(0xFF090402, shadowOf(webView).getBackgroundColor());

        WebSettings settings = webView.getSettings();
        // Expected settings: no HTTP cache, DOM storage on, text zoom fixed at 100 percent, no
        // zoom controls, media playback without a user gesture, and no overscroll.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());

        WebChromeClient chrome = webView.getWebChromeClient();
        // Both clients must be classes nested in MainActivity.
        assertSame(MainActivity.class, chrome.getClass().getEnclosingClass());
        assertSame(MainActivity.class, webView.getWebViewClient().getClass().getEnclosingClass());

        // Pausing and resuming must keep the same chrome client, so resume neither redoes nor
        // replaces the configuration.
        controller.pause().resume();
        assertSame(chrome, webView.getWebChromeClient());
    }
}
