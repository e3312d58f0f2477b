/*
 * Base implementation of the per-game hooks that changes nothing: the start URL passes through as
 * is, no local resource is offered and local loading is off, so subclasses override only the hooks
 * they need.
 */
package com.evdelix.h5microdalanshell.gamedif;

import android.app.Activity;
import android.content.Context;

import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;

public class AbsBaseGame implements IGameDifCompatible {

    /**
     * Kept for subclasses, which use it to read assets and build local responses.
     */
    protected Context mContext;

    public AbsBaseGame(Context context) {
        mContext = context;
    }

    @Override
    public String transferGameUrl(Activity activity, String gameUrl) {
        return gameUrl;
    }

    @Override
    public String getLocalResourceResponse(String url) {
        return null;
    }

    @Override
    public boolean canLoadLocal() {
        return false;
    }

    @Override
    public GameWebViewClient.ResourceResponse getLocalResResponse(String webViewUrl, String url) {
        return null;
    }
}
