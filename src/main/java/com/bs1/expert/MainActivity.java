/*
 * Hosts the Capacitor bridge WebView and reconfigures it once, on the first resume: dark
 * background, no caching, fixed text zoom, edge-to-edge system bars, and new chrome and view
 * clients. The chrome client passes most callbacks to the client that was installed before it. It
 * handles file choosing itself by opening the camera or an image picker, and it keeps the page's
 * callback until onActivityResult delivers the chosen Uri. The view client hands the URL schemes
 * listed in isExternalAppScheme to other apps, fetches localhost /uploads/ requests from a remote
 * origin, and pushes system-bar insets in dp to the page after each load. A window-insets listener
 * writes the four pixel fields that pushNativeInsets reads.
 */
package com.bs1.expert;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    /**
     * Log tag shared by the external-app launch warnings and the camera-capture fallback warning.
     */
    private static final String TAG_PAY = "BS1Pay";

    // 图片选择 / 拍照回调
    private static final int IMAGE_PICKER_REQUEST = 1002;
    /**
     * The two request codes tell onActivityResult which flow is finishing; both flows share
     * imagePickerCallback.
     */
    private static final int IMAGE_CAPTURE_REQUEST = 1003;
    /**
     * Holds the page's file-chooser callback from launching the picker or camera until
     * onActivityResult. It is reset to null after each delivery, so a later result with the same
     * request code is ignored.
     */
    private ValueCallback<Uri[]> imagePickerCallback;
    /**
     * FileProvider Uri the camera writes into; onActivityResult hands this Uri to the page instead
     * of reading anything from the result Intent.
     */
    private Uri imageCaptureUri;

    private boolean webViewConfigured = false;

    // 原生安全区(px)，换算成 dp 后回报给网页
    private int nativeTop = 0;
    /**
     * Top and bottom take the larger of the system-bar and cutout insets; left and right come from
     * the cutout only.
     */
    private int nativeBottom = 0;
    private int nativeLeft = 0;
    private int nativeRight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate so the plugin is already known when
        // BridgeActivity builds its bridge there.
        registerPlugin(StatusBarStylePlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** 给 Capacitor 的 WebView 设置深色底色 */
    private void applyWebViewBackgroundColor() {
        // Returns quietly when there is no bridge or no WebView; any exception is swallowed, so a
        // failure only leaves the default background.
        try {
            if (getBridge() == null) {
                return;
            }
            WebView webView = getBridge().getWebView();
            if (webView == null) {
                return;
            }
            webView.setBackgroundColor(Color.parseColor("#090402"));
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewConfigured) return;
        // The flag is set before any setup work, so an exception partway through still keeps setup
        // from running again. A second run would also capture this activity's own chrome client as
        // the original.
        webViewConfigured = true;
        // This runs here because the bridge and WebView exist only from BridgeActivity.onStart on.
        applyWebViewBackgroundColor();

        WebView webView = getBridge().getWebView();
        applyHighRefreshRate(webView.getRootView());

        // WebView 设置
        WebSettings settings = webView.getSettings();
        // 禁用 WebView 缓存
        webView.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        // Captured before setWebChromeClient replaces it, because the new client forwards to this
        // object; reading it afterwards would make the client forward to itself.
        WebChromeClient original = webView.getWebChromeClient();

        // 禁止 WebView 自动强制深色模式（Android 10+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        // 固定文字缩放为 100%，不跟随系统字体大小
        settings.setTextZoom(100);
        // 关闭 WebView 双指缩放和缩放按钮
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // 允许媒体无需用户手势即可播放
        settings.setMediaPlaybackRequiresUserGesture(false);
        // 关闭整页越界回弹
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Called before the clients are swapped; it reads the bridge WebView itself for the insets
        // listener.
        setupSystemBars();

        // 自定义 WebChromeClient：地理定位权限 + 图片选择 / 拍照；其余方法委托原始 client
        webView.setWebChromeClient(new WebChromeClient() {
            // When the original is Capacitor's client, it handles the runtime location permission.
            // Otherwise the origin is allowed without being remembered (allow true, retain false).
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (original instanceof BridgeWebChromeClient) {
                    original.onGeolocationPermissionsShowPrompt(origin, callback);
                } else {
                    callback.invoke(origin, true, false);
                }
            }

            // These pass-through overrides forward unchanged, so progress, titles, fullscreen
            // video, console output and history keep Capacitor's behaviour.
            @Override
            public void onProgressChanged(WebView view, int newProgress) { original.onProgressChanged(view, newProgress); }
            @Override
            public void onReceivedTitle(WebView view, String title) { original.onReceivedTitle(view, title); }
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) { original.onReceivedIcon(view, icon); }
            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) { original.onReceivedTouchIconUrl(view, url, precomposed); }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) { original.onShowCustomView(view, callback); }
            @Override
            public void onHideCustomView() { original.onHideCustomView(); }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // video/* 类型交还给原始 client 处理
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0
                        && acceptTypes[0] != null && acceptTypes[0].startsWith("video/")) {
                    return original.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
                // If capture is requested but launchCameraCapture fails, control falls through to
                // the picker with the same callback.
                if (wantsCameraCapture(fileChooserParams) && launchCameraCapture(filePathCallback)) {
                    return true;
                }
                // 其余情况走系统图片选择器
                imagePickerCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, IMAGE_PICKER_REQUEST);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 网页申请摄像头/麦克风：交还给原始 client 处理
                original.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) { original.onPermissionRequestCanceled(request); }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return original.onConsoleMessage(consoleMessage); }
            @Override
            public Bitmap getDefaultVideoPoster() { return original.getDefaultVideoPoster(); }
            @Override
            public View getVideoLoadingProgressView() { return original.getVideoLoadingProgressView(); }
            @Override
            public void getVisitedHistory(ValueCallback<String[]> callback) { original.getVisitedHistory(callback); }
        });

        // 自定义 WebViewClient：拦截 /uploads/ 代理 + onPageFinished 回报原生安全区 px
        // 微信/支付宝支付：页面跳 weixin:// 或 alipays:// 等协议时，用系统 Intent 拉起对应 App
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {

            // A null from proxyUploads means the request is not a localhost /uploads/ request, or
            // the fetch failed; Capacitor's own interception then serves it.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                WebResourceResponse proxied = proxyUploads(request);
                if (proxied != null) return proxied;
                return super.shouldInterceptRequest(webView, request);
            }

            // Each new page starts without window.__nativeInsets, so the values are pushed again
            // after every load.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 把原生安全区像素回报给网页
                pushNativeInsets(view);
            }

            // Both the WebResourceRequest overload and the older String overload are routed the
            // same way. The result of launchExternalApp is always true, so the WebView never tries
            // to load these schemes itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;
                if (url != null && isExternalAppScheme(url)) {
                    return launchExternalApp(url);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && isExternalAppScheme(url)) {
                    return launchExternalApp(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Below API 30 this always returns false, so older devices use the picker. Any Throwable from
     * the query also counts as no capture.
     */
    private boolean wantsCameraCapture(WebChromeClient.FileChooserParams fileChooserParams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        try {
            return fileChooserParams.isCaptureEnabled();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Returns false without touching the fields when anything fails, so the caller can fall back
     * to the picker. getUriForFile throws when no provider is set up for the authority packageName
     * + ".fileprovider", and that exception is caught below.
     */
    private boolean launchCameraCapture(ValueCallback<Uri[]> filePathCallback) {
        try {
            File cacheDir = new File(getCacheDir(), "checkin_capture");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return false;
            }

            // A timestamped name keeps each capture from overwriting the previous one in the cache
            // subdirectory.
            File file = new File(cacheDir, "checkin_" + System.currentTimeMillis() + ".jpg");
            Uri outputUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file
            );

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The grant flags give the camera app write access to the FileProvider Uri it must
            // fill.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (intent.resolveActivity(getPackageManager()) == null) {
                return false;
            }

            // The fields are assigned only after every check has passed, right before launching,
            // so a failed attempt leaves no pending state.
            this.imagePickerCallback = filePathCallback;
            this.imageCaptureUri = outputUri;
            startActivityForResult(intent, IMAGE_CAPTURE_REQUEST);
            return true;
        } catch (Exception error) {
            Log.w(TAG_PAY, "拉起系统相机失败，回落相册选择", error);
            return false;
        }
    }

    /**
     * 判断是否为微信/支付宝等需要交给外部 App 处理的 scheme
     */
    private static boolean isExternalAppScheme(String url) {
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("weixin://")
            || lower.startsWith("alipays://")
            || lower.startsWith("alipay://")
            || lower.startsWith("intent://");
    }

    /**
     * 用系统 Intent 拉起第三方支付 App；未安装或失败时不抛异常
     */
    private boolean launchExternalApp(String url) {
        try {
            Intent intent;
            if (url.toLowerCase(Locale.US).startsWith("intent://")) {
                // parseUri reads only a lowercase "intent:" as an intent URI.
                intent = Intent.parseUri("intent" + url.substring(6), Intent.URI_INTENT_SCHEME);
                // CATEGORY_BROWSABLE limits resolution to activities that accept being opened from
                // a link.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // 不允许网页指定具体组件或 selector
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                // Apps' intent filters match the scheme in lowercase only.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme());
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // When no app resolves, the failure is only logged; the page stays where it is.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.w(TAG_PAY, "未找到可处理该链接的应用");
            }
        } catch (Exception error) {
            Log.w(TAG_PAY, "拉起外部应用失败", error);
        }
        // Always true, even after a failure, so the WebView never tries to navigate to a scheme it
        // cannot load.
        return true;
    }

    /** 请求更高的刷新率（Android 11+） */
    private void applyHighRefreshRate(View view) {
        // Uses reflection, and any Throwable is swallowed. On API 31+ it writes -1.0f into
        // requestedFrameRate. On API 30 a display at 90 Hz gives a target of 90, while 50 Hz or a
        // view with no display yet gives 120.
        if (view == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                View.class.getField("requestedFrameRate").set(view, -1.0f);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 目标帧率：显示器刷新率不低于 60 时取其值，否则取 120
                float target = 120f;
                if (view.getDisplay() != null && view.getDisplay().getRefreshRate() >= 60f) {
                    target = view.getDisplay().getRefreshRate();
                }
                View.class.getMethod("setFrameRate", float.class).invoke(view, target);
            }
        } catch (Throwable ignored) {}
    }

    /** 沉浸式：透明状态栏与导航栏，并把安全区回报给网页 */
    private void setupSystemBars() {
        // Content is drawn under transparent bars. On API 29+ contrast enforcement is turned off
        // so no scrim is added. The light flags start with dark icons, which StatusBarStylePlugin
        // can switch later per page.
        Window window = getWindow();
        WebView webView = getBridge().getWebView();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = window.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }

        // Example: a status bar of 72 px and a cutout of 96 px give nativeTop 96. The WebView's
        // bottom padding follows the keyboard height, so inputs stay above it. The insets are
        // returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (view, windowInsets) -> {
            Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cut = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            nativeTop = Math.max(sys.top, cut.top);
            nativeBottom = Math.max(sys.bottom, cut.bottom);
            nativeLeft = cut.left;
            nativeRight = cut.right;
            pushNativeInsets(webView);
            webView.setPadding(0, 0, 0, ime.bottom);
            return windowInsets;
        });
        // Asks for an immediate dispatch so the first values arrive without waiting for a layout
        // change.
        ViewCompat.requestApplyInsets(window.getDecorView());
    }

    /**
     * Converts pixels to dp with rounding: 96 px at density 3.0 gives 32, and 130 px at 2.75 gives
     * 47. The script is built once from the current fields and posted after 0, 200, 600 and 1200
     * ms, so a page whose listener attaches late still gets the values. Repeats only replace the
     * same object.
     */
    private void pushNativeInsets(final WebView webView) {
        float density = getResources().getDisplayMetrics().density;
        int t = Math.round(nativeTop / density);
        int b = Math.round(nativeBottom / density);
        int l = Math.round(nativeLeft / density);
        int r = Math.round(nativeRight / density);
        final String js = "window.__nativeInsets={top:" + t + ",bottom:" + b + ",left:" + l + ",right:" + r + "};"
            + "try{window.dispatchEvent(new Event('nativeinsets'));}catch(e){}";
        long[] delays = {0, 200, 600, 1200};
        for (final long delay : delays) {
            webView.postDelayed(() -> {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            }, delay);
        }
    }

    /** 代理本地上传目录请求，从线上服务器加载 */
    private WebResourceResponse proxyUploads(WebResourceRequest request) {
        // Network work here is acceptable because the WebView calls shouldInterceptRequest off the
        // UI thread. The timeouts are 10 s to connect and 20 s to read.
        String url = request.getUrl().toString();

        int idx = url.indexOf("/uploads/");
        // indexOf gives -1 when "/uploads/" is absent, and such URLs are left alone.
        if (idx <= 0) return null;

        String host = request.getUrl().getHost();
        // Only the local app host is proxied; /uploads/ paths on any other host load normally.
        if (host == null || (!host.equals("localhost") && !host.equals("127.0.0.1"))) {
            return null;
        }

        String remotePath = url.substring(idx); // e.g. /uploads/driver/avatar.jpg
        String remoteUrl = "https://media-origin.example" + remotePath;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);

            // 透传 Range（用于视频分段加载）
            if (request.getRequestHeaders() != null) {
                // The page's Range header is copied, so video seeking asks the remote server for
                // the same byte span.
                String rangeValue = request.getRequestHeaders().get("Range");
                if (rangeValue != null) {
                    conn.setRequestProperty("Range", rangeValue);
                }
            }

            // 携带该域名的 Cookie
            // Cookies are read for the remote origin, not for localhost, because that is the host
            // being contacted.
            String cookies = CookieManager.getInstance().getCookie("https://media-origin.example");
            if (cookies != null) conn.setRequestProperty("Cookie", cookies);

            int status = conn.getResponseCode();
            // Anything other than 200 or 206 returns null, which leaves the request to the default
            // handling.
            if (status != 200 && status != 206) {
                conn.disconnect();
                return null;
            }

            String contentType = conn.getContentType();
            if (contentType == null) contentType = "application/octet-stream";
            // The charset comes from Content-Type; Content-Encoding names a compression, not a
            // charset.
            String charset = null;
            int charsetAt = contentType.toLowerCase(Locale.US).indexOf("charset=");
            // "text/html; charset=UTF-8" yields "UTF-8". Without a charset parameter the value
            // stays null.
            if (charsetAt >= 0) charset = contentType.substring(charsetAt + 8).split(";")[0].trim();
            // The open stream passes to the returned WebResourceResponse, which reads the body
            // from it.
            InputStream input = conn.getInputStream();

            if (status == 206) {
                // A 206 reply needs the long constructor because the three-argument form always
                // reports 200 OK. The server's range headers are passed on so the player can seek.
                Map<String, String> headers = new HashMap<>();
                // Only headers the server actually sent are copied; missing ones are left out of
                // the map.
                for (String name : new String[]{"Content-Range", "Content-Length", "Accept-Ranges"}) {
                    String value = conn.getHeaderField(name);
                    if (value != null) headers.put(name, value);
                }
                return new WebResourceResponse(contentType, charset, status, "Partial Content", headers, input);
            }
            // A 200 reply uses the three-argument form, which reports 200 OK.
            return new WebResourceResponse(contentType, charset, input);
        } catch (Exception e) {
            // Any I/O or URL failure yields null, so the request falls back to super's handling.
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first; only when there is none does the default
        // back behaviour run.
        WebView webView = getBridge().getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling, or a result without a data Uri, delivers null. The WebView treats that as a
        // cancelled chooser and can then open a new one.
        if (requestCode == IMAGE_PICKER_REQUEST && imagePickerCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
            imagePickerCallback.onReceiveValue(results);
            imagePickerCallback = null;
            return;
        }
        // On success the stored FileProvider Uri is delivered. Both fields are cleared whatever
        // the result.
        if (requestCode == IMAGE_CAPTURE_REQUEST && imagePickerCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && imageCaptureUri != null) {
                results = new Uri[]{imageCaptureUri};
            }
            imagePickerCallback.onReceiveValue(results);
            imagePickerCallback = null;
            imageCaptureUri = null;
            return;
        }
        // Any other request code goes to BridgeActivity, where Capacitor plugins receive their own
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
