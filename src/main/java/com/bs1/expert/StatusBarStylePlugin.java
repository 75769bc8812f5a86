/*
 * Capacitor plugin that the page calls as "StatusBarStyle.setDarkPage" with a dark flag. On the UI
 * thread it clears or sets the light status-bar and navigation-bar flags on the decor view, then
 * resolves the call.
 */
package com.bs1.expert;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 按页面深浅切换状态栏与导航栏图标颜色：深色页用浅色图标，浅色页用深色图标。
 */
@CapacitorPlugin(name = "StatusBarStyle")
public class StatusBarStylePlugin extends Plugin {

    @PluginMethod
    public void setDarkPage(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null "dark" as false, which gives dark icons for
        // a light page.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark"));
        final Activity ctx = getActivity();
        if (ctx == null || ctx.isFinishing()) {
            call.reject("activity not ready");
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves from inside, so the
        // page's promise settles only after the flags are applied.
        ctx.runOnUiThread(() -> {
            try {
                View decorView = ctx.getWindow().getDecorView();
                // Below API 26 the flags are left untouched, but the call still resolves.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int flags = decorView.getSystemUiVisibility();
                    if (dark) {
                        flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    } else {
                        flags |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    }
                    decorView.setSystemUiVisibility(flags);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }
}
