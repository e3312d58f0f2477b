/*
 * Gives the top notch height in pixels through one shared instance, choosing the source by Android
 * version.
 */
package com.evdelix.h5microdalanshell.notchtools;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import com.evdelix.h5microdalanshell.notchtools.helper.SystemProperties;

/**
 * The notch's height in px, 0 where there is none.
 */
public class NotchTools {

    private static final NotchTools sFullScreenTools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return sFullScreenTools;
    }

    /**
     * On Android P and later, the window's display cutout safe inset top. Below P, MIUI marks a
     * notch with ro.miui.notch=1 and gives its height as the system's notch_height dimen.
     */
    public int getNotchHeight(Activity activity, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null while the decor view is not attached, so a call before
            // the window is shown gives 0.
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            return cutout == null ? 0 : cutout.getSafeInsetTop();
        }
        if ("1".equals(SystemProperties.getInstance().get("ro.miui.notch"))) {
            // getIdentifier returns 0 when the system has no such dimen, and the check below turns
            // that into a height of 0.
            int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
            return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
        }
        return 0;
    }
}
