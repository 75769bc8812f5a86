/*
 * Drives the activity's WebView clients the way a page does when it leaves the app's own content:
 * picking or capturing a file, following a payment link, and loading an uploaded image or video.
 * Each test builds a fresh MainActivity through Robolectric and takes the Capacitor bridge's
 * WebView. It then calls the chrome or view client directly, reads the intents the activity
 * started from the shadow and answers them with receiveResult. File choices reach the test through
 * the page callback, which appends every Uri[] the activity delivers to answers, so indexes count
 * deliveries in order. The upload test routes https requests for one host to a local HttpServer
 * through a JVM-wide URL handler.
 */
package com.bs1.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeavingJobsTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowActivity shadowActivity;
    /**
     * One entry for each answer the activity gives a file chooser, in delivery order; a null entry
     * is a cancelled choice.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the bridge and its WebView exist before any
        // test touches them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Opens a file chooser with one accept type and returns the intent the activity started for a
     * result. The assert requires the client to claim the chooser. Each call consumes one started
     * intent, so calls and receiveResult pairs must stay in step.
     */
    private Intent choose(String type, boolean capture) {
        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, page, new TestDoubles.Chooser(type, capture)));
        return shadowActivity.getNextStartedActivityForResult().intent;
    }

    @Test
    public void imagePickingAnswersThePageWithThePickedImageOrNull() {
        Intent picker = choose("image/*", false);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri image = Uri.parse("content://media/images/7");
        // A picked image comes back as the result intent's data and is passed to the page as the
        // first element of its array.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, answers.get(0)[0]);

        // A cancelled pick still answers the page, with null rather than skipping the callback, so
        // answers grows to two.
        shadowActivity.receiveResult(choose("image/*", false), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // Without capture, a video type is carried through to the started intent unchanged.
        Intent capacitorChooser = choose("video/*", false);
        assertEquals("video/*", capacitorChooser.getType());
    }

    @Test
    public void cameraCaptureWritesToTheFileProviderOrFallsBackToThePicker() {
        // Capture is asked for, but no app resolves ACTION_IMAGE_CAPTURE yet, so the activity
        // falls back to the GET_CONTENT picker.
        assertEquals(Intent.ACTION_GET_CONTENT, choose("image/*", true).getAction());

        // Once a camera app resolves, a capture request starts it instead.
        TestDoubles.installAppFor(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        Intent camera = choose("image/*", true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().matches("content://com\\.bs1\\.expert\\.fileprovider/checkin_capture/checkin_\\d+\\.jpg"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both read and write grants must be on the intent, because the camera app writes into a
        // URI that this app owns.
        assertEquals(grants, camera.getFlags() & grants);
        // The camera returns no data intent, so the activity answers with the output URI it
        // created, and the page gets the file the camera wrote.
        shadowActivity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output, answers.get(0)[0]);

        // A cancelled capture answers null, the same as a cancelled pick.
        shadowActivity.receiveResult(choose("image/*", true), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void paymentLinksStartTheirAppAndNeverLoadInTheWebView() {
        WebViewClient client = webView.getWebViewClient();
        // With no app for the weixin scheme, the String overload still returns true, so the link
        // never loads in the WebView, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertNull(shadowActivity.getNextStartedActivity());

        ComponentName wallet = new ComponentName("com.example.wallet", "com.example.wallet.Pay");
        // Registers one activity whose filter takes VIEW for the three payment schemes, with the
        // DEFAULT and BROWSABLE categories so that an implicit browsable intent resolves to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wallet);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("weixin");
        filter.addDataScheme("alipays");
        filter.addDataScheme("alipay");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wallet, filter);

        // Each payment URL, including one with an upper-case scheme, must start an implicit VIEW
        // intent that carries the same URL, compared ignoring case, and no explicit component.
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "ALIPAYS://platformapi/startapp", "alipay://pay"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, new TestDoubles.Request(url, null)));
            Intent started = shadowActivity.getNextStartedActivity();
            assertTrue(url.equalsIgnoreCase(started.getDataString()));
            assertNull(started.getComponent());
        }
        // intent: URLs are matched regardless of the case of the scheme.
        for (String scheme : new String[]{"intent", "INTENT"}) {
            // The URL names a component and a selector. The started intent must carry only the
            // data built from the scheme extra and the path, with component and selector dropped
            // and BROWSABLE added, so the page cannot aim the intent at a chosen app.
            assertTrue(client.shouldOverrideUrlLoading(webView, scheme
                + "://platformapi/startapp#Intent;scheme=alipays;component=com.evil/.Steal;SEL;component=com.evil/.Sel;end"));
            Intent started = shadowActivity.getNextStartedActivity();
            assertEquals("alipays://platformapi/startapp", started.getDataString());
            assertNull(started.getComponent());
            assertNull(started.getSelector());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // Ordinary http pages are not overridden by either overload and start nothing, so the
        // WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/orders"));
        assertFalse(client.shouldOverrideUrlLoading(webView, new TestDoubles.Request("http://localhost/orders", null)));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    /**
     * Port of the local server that the https handler forwards to; it is static because the
     * handler outlives each test instance.
     */
    private static int mediaPort;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so this guard lets several tests call the method.
     */
    private static boolean routed;

    /** Routes https://media-origin.example to the local server; any other https host fails. */
    private static void routeMediaOriginToLocalServer() {
        if (routed) {
            return;
        }
        routed = true;
        // Returning null for protocols other than https leaves http and the rest on the JDK's
        // default handlers, which the forwarded http connection relies on.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"media-origin.example".equals(url.getHost())) {
                    throw new IOException("Tests reach no other host: " + url);
                }
                // Keeps the path and query (getFile) but swaps scheme, host and port, so the
                // server sees the same request path the app asked the origin for.
                return new URL("http", "127.0.0.1", mediaPort, url.getFile()).openConnection();
            }
        });
    }

    private WebResourceResponse fetch(String url, Map<String, String> headers) {
        // Passes the URL and headers as a main-frame GET; a null result means the client let the
        // WebView load the URL normally.
        return webView.getWebViewClient().shouldInterceptRequest(webView, new TestDoubles.Request(url, headers));
    }

    private static String body(WebResourceResponse response) throws IOException {
        // Closes the response stream after reading it whole.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void uploadsAreProxiedFromTheMediaOrigin() throws IOException {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the OS pick a free port, which is read back into mediaPort after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Records the path, Range header and Cookie header of every origin request, with the
            // string null for a missing header. The asserts use this to check what the proxy
            // forwarded and how many requests reached the origin.
            seen.add(exchange.getRequestURI() + " " + range + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] data = "JPEG".getBytes(StandardCharsets.UTF_8);
            // missing.jpg gets 404; any Range gets 206 with a fixed Content-Range for bytes 0-3 of
            // 10; anything else gets 200. The body is always the four bytes JPEG.
            int status = exchange.getRequestURI().getPath().endsWith("missing.jpg") ? 404 : range != null ? 206 : 200;
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-3/10");
            }
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        mediaPort = server.getAddress().getPort();
        routeMediaOriginToLocalServer();
        // The proxy must attach the WebView cookie for the origin, which the server then sees as
        // sid=abc.
        CookieManager.getInstance().setCookie("https://media-origin.example", "sid=abc");
        try {
            // A localhost upload path is fetched from the origin with the same path, no Range, and
            // the cookie.
            WebResourceResponse whole = fetch("http://localhost/uploads/driver/avatar.jpg", Collections.emptyMap());
            assertEquals("image/jpeg", whole.getMimeType());
            assertEquals("JPEG", body(whole));
            assertEquals("/uploads/driver/avatar.jpg null sid=abc", seen.get(0));

            WebResourceResponse part = fetch("http://127.0.0.1/uploads/v.mp4", Collections.singletonMap("Range", "bytes=0-3"));
            assertEquals(206, part.getStatusCode());
            assertEquals("Partial Content", part.getReasonPhrase());
            assertEquals("bytes 0-3/10", part.getResponseHeaders().get("Content-Range"));
            assertEquals("4", part.getResponseHeaders().get("Content-Length"));
            assertEquals("JPEG", body(part));
            assertEquals("/uploads/v.mp4 bytes=0-3 sid=abc", seen.get(1));

            // Capacitor's local handler answers what the origin doesn't serve: it has no such asset.
            assertEquals(404, fetch("http://localhost/uploads/missing.jpg", Collections.emptyMap()).getStatusCode());
            // Three requests reached the origin, so the 404 came after asking it.
            assertEquals(3, seen.size());

            // Another host is not intercepted at all, and the origin count stays at three.
            assertNull(fetch("https://cdn.example/uploads/a.jpg", Collections.emptyMap()));
            assertEquals(3, seen.size());
        } finally {
            server.stop(0);
        }
        // With the origin stopped, the connection fails and the same localhost path falls back to
        // 404.
        assertEquals(404, fetch("http://localhost/uploads/driver/avatar.jpg", Collections.emptyMap()).getStatusCode());
    }
}
