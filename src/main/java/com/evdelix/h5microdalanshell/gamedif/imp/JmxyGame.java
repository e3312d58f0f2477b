package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;

public class JmxyGame extends AbsBaseGame {

    public JmxyGame(Context context) {
        super(context);
    }

    @Override
    public String getLocalResourceResponse(String url) {
        String filePath = "jmxy_res/" + url.substring(url.indexOf("res"));
        return filePath;
    }

    @Override
    public boolean canLoadLocal() {
        return true;
    }
}
