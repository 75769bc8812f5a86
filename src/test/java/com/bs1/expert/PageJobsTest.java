/*
 * Checks MainActivity's page-facing behaviour after startup: safe-area insets sent to the page as
 * a script, keyboard padding, the StatusBarStyle plugin's bar icon style, back navigation, the
 * geolocation prompt and the chrome callbacks left to Capacitor. Each test builds the activity
 * through Robolectric and idles the main looper for two seconds, so that any work posted with a
 * delay during startup has run. Scripts the activity evaluates are read from the WebView shadow,
 * which keeps only the last one. Tests therefore evaluate a marker first and then look for a later
 * script that replaces it.
 */
package com.bs1.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Both light-bar flags; the bar tests mask the decor's system UI visibility down to just these
     * bits.
     */
    private static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    private MainActivity activity;
    private WebView webView;
    private ShadowLooper looper;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(2));
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Builds insets in pixels: status bar 72 at the top; navigation bar 60 on the left and 144 at
     * the bottom; cutout 30 left, 96 top and 45 right; and the given keyboard height at the
     * bottom.
     */
    private WindowInsetsCompat insets(int keyboard) {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(60, 0, 0, 144))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 96, 45, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
            .build();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaInsetsReachThePageInDpAndTheKeyboardPadsTheWebView() {
        View decor = activity.getWindow().getDecorView();
        ViewCompat.dispatchApplyWindowInsets(decor, insets(900));
        // At xxhdpi one dp is 3 px. Top is 96/3=32, from the larger of status bar 72 and cutout
        // 96. Bottom is 144/3=48, left 30/3=10 and right 45/3=15, so the 60 px navigation-bar left
        // inset does not reach the page.
        String expected = "window.__nativeInsets={top:32,bottom:48,left:10,right:15};";
        // After each marker, the insets script must be evaluated again within the gap, from at
        // once up to 600 ms later, so the activity re-sends it repeatedly after an insets change.
        for (long gap : new long[]{0, 200, 400, 600}) {
            webView.evaluateJavascript("marker", null);
            looper.idleFor(Duration.ofMillis(gap));
            assertTrue(lastScript(), lastScript().startsWith(expected));
            assertTrue(lastScript().contains("new Event('nativeinsets')"));
        }
        // The keyboard height pads the WebView in pixels, 900, not in dp.
        assertEquals(900, webView.getPaddingBottom());

        // A closed keyboard removes the padding again.
        ViewCompat.dispatchApplyWindowInsets(decor, insets(0));
        assertEquals(0, webView.getPaddingBottom());

        looper.idleFor(Duration.ofSeconds(2));
        webView.evaluateJavascript("marker", null);
        // Once the repeats have long passed, a finished page load alone re-sends the same insets.
        webView.getWebViewClient().onPageFinished(webView, "http://localhost/");
        looper.idle();
        assertTrue(lastScript().startsWith(expected));
    }

    /**
     * Counter for callback ids, so that each call's reply can be told apart.
     */
    private int messages;

    private String setDarkPage(String options) throws InterruptedException {
        // Posts a raw Capacitor message, as the page's bridge would, calling setDarkPage on the
        // StatusBarStyle plugin with the given options JSON.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++messages + "\",\"pluginId\":\"StatusBarStyle\","
            + "\"methodName\":\"setDarkPage\",\"options\":" + options + "}");
        // The plugin runs on Capacitor's plugin thread; each task of the main looper is run alone, so that
        // the reply is seen before a later script replaces it.
        String reply = "\"callbackId\":\"" + messages + "\"";
        // Gives up after 500 rounds. Sleeping only while the looper is idle waits for the plugin
        // thread without stepping past the reply.
        for (int i = 0; i < 500 && !lastScript().contains(reply); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // Fails with the last script shown if the reply never came.
        assertTrue(lastScript(), lastScript().contains(reply));
        return lastScript();
    }

    private int barFlags() {
        return activity.getWindow().getDecorView().getSystemUiVisibility() & LIGHT_BARS;
    }

    @Test
    public void thePageSetsTheBarIconStyleThroughThePlugin() throws InterruptedException {
        // Light bar icons are on from startup.
        assertEquals(LIGHT_BARS, barFlags());
        // dark true clears both light flags and replies with success.
        assertTrue(setDarkPage("{\"dark\":true}").contains("\"success\":true"));
        assertEquals(0, barFlags());
        // Options without dark count as not dark and restore the light icons.
        setDarkPage("{}");
        assertEquals(LIGHT_BARS, barFlags());
        setDarkPage("{\"dark\":true}");
        setDarkPage("{\"dark\":false}");
        assertEquals(LIGHT_BARS, barFlags());

        // Once the activity is finishing, the plugin rejects with activity not ready and leaves
        // the flags as they were.
        activity.finish();
        String rejected = setDarkPage("{\"dark\":true}");
        assertTrue(rejected.contains("activity not ready"));
        assertFalse(rejected.contains("\"success\":true"));
        assertEquals(LIGHT_BARS, barFlags());
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() {
        boolean[] handled = {false};
        activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handled[0] = true;
            }
        });
        // While the WebView can go back, back goes back one page and the dispatcher callback is
        // not reached.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(handled[0]);

        // With no history, the press falls through to the dispatcher callback, and goBack is not
        // called again.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(handled[0]);
    }

    @Test
    public void theGeolocationPromptIsAllowedOnceLocationIsGranted() {
        Boolean[] allowed = {null};
        // The prompt is left unanswered until the runtime location permission is granted.
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
            (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The results array holds two grants, matching the permissions the activity asked for; the
        // stored prompt callback is then answered with allow true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    @Test
    public void otherCallbacksAndActivityResultsReachCapacitor() {
        WebChromeClient chrome = webView.getWebChromeClient();
        // Console messages are consumed, so the call returns true.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hello", "index.html", 1, ConsoleMessage.MessageLevel.LOG)));

        boolean[] granted = {false};
        // A protected media request from the local origin is granted.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("http://localhost"); }
            @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        });
        assertTrue(granted[0]);

        // Video capture with a camera installed goes through a started activity, whose result data
        // URI reaches the page callback.
        TestDoubles.installAppFor(activity, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "com.example.camera");
        Uri[][] picked = {null};
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, new TestDoubles.Chooser("video/*", true));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri video = Uri.parse("content://media/video/1");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(video, picked[0][0]);
    }
}
