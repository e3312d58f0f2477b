/*
 * Adds the device's notch height to the game's start URL as a notch_height query parameter, so the
 * page can read it. The other hooks keep the base defaults.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.app.Activity;
import android.content.Context;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;
import com.evdelix.h5microdalanshell.notchtools.NotchTools;
import com.evdelix.union.dl_common.utils.LogUtil;

public class HlxxzGame extends AbsBaseGame {


    public HlxxzGame(Context context) {
        super(context);
    }

    @Override
    public String transferGameUrl(Activity activity, String gameUrl) {
        // Needs a live activity with a window, because the height is measured by NotchTools'
        // full-screen helper.
        int notchHeight = NotchTools.getFullScreenTools().getNotchHeight(activity, activity.getWindow());
        // Uses & when the URL already has a query, so a.html?x=1 becomes
        // a.html?x=1&notch_height=80.
        String result = gameUrl + (gameUrl.contains("?") ? "&" : "?")
                + "notch_height="
                + notchHeight;
        LogUtil.d("notch height -> " + notchHeight);
        return result;
    }
}
