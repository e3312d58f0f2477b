/*
 * Per-game hooks that the web view shell consults to rewrite the start URL and to map requested
 * URLs onto bundled local resources.
 */
package com.evdelix.h5microdalanshell.gamedif;

import android.app.Activity;

import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;

public interface IGameDifCompatible {

    String transferGameUrl(Activity activity, String gameUrl);
    String getLocalResourceResponse(String url);
    boolean canLoadLocal();
    GameWebViewClient.ResourceResponse getLocalResResponse(String webViewUrl, String url);
}
