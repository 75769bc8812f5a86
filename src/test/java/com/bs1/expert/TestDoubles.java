/*
 * Builds the inputs the tests hand to the WebView clients, a file chooser's parameters and a
 * resource request, and registers apps in Robolectric's package manager so that intents resolve to
 * them.
 */
package com.bs1.expert;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.robolectric.Shadows;

/** What a page hands the WebView's clients (a file input, a resource request), and other apps. */
final class TestDoubles {
    private TestDoubles() {
    }

    /** Makes an app of the given package resolvable for the intent. */
    static void installAppFor(Activity activity, Intent intent, String packageName) {
        // Robolectric returns this ResolveInfo for intents matching the given one, so activity
        // code that looks for a handler, such as a camera, finds one; the activity name is the
        // package plus .Main.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * File chooser parameters in open mode, with a single accept type and the given capture flag;
     * the title and filename hint are null.
     */
    static final class Chooser extends WebChromeClient.FileChooserParams {
        private final String type;
        private final boolean capture;

        Chooser(String type, boolean capture) {
            this.type = type;
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{type}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Returns a GET_CONTENT intent of the same type, without the OPENABLE category.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    }

    /**
     * A resource request that is always a main-frame GET with a gesture and no redirect; the
     * headers map is returned as given and may be null.
     */
    static final class Request implements WebResourceRequest {
        private final String url;
        private final Map<String, String> headers;

        Request(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override public Uri getUrl() { return Uri.parse(url); }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
}
