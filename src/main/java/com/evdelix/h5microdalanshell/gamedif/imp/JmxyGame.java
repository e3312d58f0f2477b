/*
 * Maps every requested URL to a path under the jmxy_res asset folder and turns local loading on.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;

public class JmxyGame extends AbsBaseGame {

    public JmxyGame(Context context) {
        super(context);
    }

    @Override
    public String getLocalResourceResponse(String url) {
        return "jmxy_res/" + url.substring(url.indexOf("res"));
    }

    @Override
    public boolean canLoadLocal() {
        return true;
    }
}
