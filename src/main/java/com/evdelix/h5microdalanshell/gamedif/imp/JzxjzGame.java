/*
 * Serves chosen requests from bundled assets, driven by the jzxxz/config.json asset, whose keys
 * are request URLs without their query string. The constructor parses the config into a static
 * field shared by every instance. getLocalResResponse then looks up each request and passes the
 * entry's object value, or failing that its string value, to ReplaceResourceUtil, which builds the
 * response. A null result leaves the request to the network. That happens when the entry URL
 * carries canLoadLocal=0, when no config has been parsed, or when the key has no entry.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;
import android.text.TextUtils;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;
import com.evdelix.h5microdalanshell.utils.AssetsUtil;
import com.evdelix.h5microdalanshell.utils.ReplaceResourceUtil;
import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;
import com.evdelix.union.dl_common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JzxjzGame extends AbsBaseGame {

    /**
     * Static, so each new instance replaces it; if parsing fails, the earlier value stays, which
     * is null on first use.
     */
    private static JSONObject gameJsonConfig = null;

    public JzxjzGame(Context context) {
        super(context);
        String configJson = AssetsUtil.readFile(context, "jzxxz/config.json");
        try {
            gameJsonConfig = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public GameWebViewClient.ResourceResponse getLocalResResponse(String webViewUrl, String url) {
        GameWebViewClient.ResourceResponse response = null;
        if (webViewUrl.contains("canLoadLocal=0")) {
            LogUtil.d("webview入口url ---> " + webViewUrl + " 关闭加载本地资源");
        } else if (gameJsonConfig != null) {
            String urlKey = url.split("\\?")[0];

            // optString returns "" for a missing key and the JSON text for an object value, so the
            // emptiness test below lets both string and object entries through.
            String targetFileName = gameJsonConfig.optString(urlKey);
            JSONObject keyOb = gameJsonConfig.optJSONObject(urlKey);

            if (!TextUtils.isEmpty(targetFileName)) {
                if (keyOb != null) {
                    response = ReplaceResourceUtil.getWebResourceResponse(mContext, url, keyOb);
                } else {
                    response = ReplaceResourceUtil.getWebResourceResponse(mContext, url, targetFileName);
                }
            }
        }
        return response;
    }

    @Override
    public String getLocalResourceResponse(String url) {
        // For this game only the webViewUrl-aware getLocalResResponse hook yields resources; this
        // path-based hook stays null.
        return null;
    }

    @Override
    public boolean canLoadLocal() {
        return true;
    }
}
