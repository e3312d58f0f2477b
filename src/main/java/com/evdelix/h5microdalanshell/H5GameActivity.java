/*
 * Shows an H5 game in an X5 WebView. onCreate picks the game's compat object, listens for X5's
 * ready broadcast and starts loading X5; whichever comes first, the broadcast or an X5 that is
 * already ready, calls showGame. showGame builds the entry URL through the compat object and wraps
 * a GameWebViewClient in the WebView's client, so asset requests and page-finish events reach it.
 * Then it loads the URL.
 */
package com.evdelix.h5microdalanshell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evdelix.h5microdalanshell.gamedif.GameDifCreator;
import com.evdelix.h5microdalanshell.gamedif.IGameDifCompatible;
import com.evdelix.h5microdalanshell.utils.X5Util;
import com.evdelix.h5microdalanshell.utils.XmlUtil;
import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The game screen: once X5 is ready it shows an X5 WebView with the game's entry URL, whose
 * requests may be served from the game's assets.
 */
public class H5GameActivity extends Activity {

    /**
     * The game's compat class. GameWebViewClient reads it when it is created.
     */
    public IGameDifCompatible iGameDifCompatible;
    /**
     * Null until showGame has run; once it is set, a second showGame returns at once.
     */
    private WebView webView;

    private final BroadcastReceiver x5InitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showGame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made first, because showGame uses it for the URL and GameWebViewClient reads it when it
        // is created.
        iGameDifCompatible = GameDifCreator.createGameDif(this);
        // Registered before loadX5, so a ready broadcast sent while X5 loads is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(x5InitReceiver, new IntentFilter(X5Util.X5_INIT_ACTION));
        X5Util.loadX5(this);
        // Covers an X5 that is already ready, when no new broadcast comes.
        if (X5Util.isX5Init()) {
            showGame();
        }
    }

    /**
     * X5 may report ready more than once; the game is shown the first time.
     */
    private void showGame() {
        if (webView != null) {
            return;
        }
        // DL_GAME_URL is the configured entry, and the compat object may rewrite it; the resulting
        // string is both loaded and passed to every interception.
        final String gameUrl = iGameDifCompatible.transferGameUrl(this, XmlUtil.getStringValue(this, "DL_GAME_URL"));
        final GameWebViewClient gameWebViewClient = new GameWebViewClient(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                GameWebViewClient.ResourceResponse response = gameWebViewClient.shouldInterceptRequest(gameUrl, url);
                // Null leaves the request to the network.
                if (response == null) {
                    return null;
                }
                WebResourceResponse webResourceResponse = new WebResourceResponse(response.contentType, response.charset, response.inputStream);
                if (response.responseHeaders != null) {
                    webResourceResponse.setResponseHeaders(response.responseHeaders);
                }
                return webResourceResponse;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                gameWebViewClient.onPageFinished(view, url);
            }
        });
        setContentView(webView);
        webView.loadUrl(gameUrl);
    }

    @Override
    protected void onDestroy() {
        // Drops the receiver, so a later ready broadcast can't call showGame on this destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(x5InitReceiver);
        super.onDestroy();
    }
}
