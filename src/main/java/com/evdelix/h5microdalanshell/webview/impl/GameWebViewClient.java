/*
 * Decides, for each web request, whether a game resource is served from the app instead of the
 * network, and announces when a page has loaded. The constructor loads a suffix-to-MIME table from
 * an asset and takes the game-specific handler from the hosting H5GameActivity.
 * shouldInterceptRequest first asks that handler for a ready response, then for an asset path,
 * which it opens and types through buildWebResourceResponse. A null result leaves the request
 * alone. onPageFinished sends PAGE_FINISH_ACTION as a local broadcast.
 */
package com.evdelix.h5microdalanshell.webview.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evdelix.h5microdalanshell.H5GameActivity;
import com.evdelix.h5microdalanshell.gamedif.IGameDifCompatible;
import com.evdelix.h5microdalanshell.utils.AssetsUtil;
import com.evdelix.union.dl_common.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameWebViewClient {


    private IGameDifCompatible gameDifCompatible;
    private Context context;
    /**
     * Maps a file suffix, with its dot, to a MIME type. It stays null if the asset is empty or is
     * not valid JSON, which switches buildWebResourceResponse to its built-in list.
     */
    private JSONObject contentTypeJson;

    public static final String PAGE_FINISH_ACTION = "page_finish";

    public GameWebViewClient(Context context) {
        this.context = context;
        String contentType = AssetsUtil.readFile(context, "evdelix_chameleon/content_type.json");

        if (!TextUtils.isEmpty(contentType)){
            try {
                contentTypeJson = new JSONObject(contentType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The context must be an H5GameActivity, or this cast throws ClassCastException.
        gameDifCompatible = ((H5GameActivity) context).iGameDifCompatible;
    }

    /**
     * 拦截webView资源访问
     *
     * @param webViewUrl 游戏的url
     * @param requestUrl 本次请求的url
     */
    public ResourceResponse shouldInterceptRequest(String webViewUrl, String requestUrl) {

        ResourceResponse webResourceResponse;
        // When local loading is off, every request returns null.
        if (gameDifCompatible.canLoadLocal()) {
            // 不同游戏自己处理
            webResourceResponse = gameDifCompatible.getLocalResResponse(webViewUrl, requestUrl);
            if (webResourceResponse != null) {
                return webResourceResponse;
            }

            String assetsFilePath = gameDifCompatible.getLocalResourceResponse(requestUrl);

            if (!TextUtils.isEmpty(assetsFilePath)) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(assetsFilePath);
                    webResourceResponse = buildWebResourceResponse(assetsFilePath, inputStream);
                    // Null means the built-in list does not know the suffix, so the opened stream
                    // is closed here, since no response will read it.
                    if (webResourceResponse == null) {
                        inputStream.close();
                        return null;
                    }
                    Log.d("shouldIntercept", "使用本地资源:" + assetsFilePath);
                    // The response now owns the open stream, which is not closed here.
                    return webResourceResponse;
                } catch (IOException e) {
                    // A missing or unreadable asset is logged, and the request falls back to null.
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 页面加载完成
     */
    public void onPageFinished(View view, String url) {
        // The blank placeholder page is skipped, so only real page loads trigger the broadcast.
        if (!TextUtils.equals(url, "about:blank")) {
            LogUtil.d("game url load progress onPageFinished");
            //发送动作
            Intent intent = new Intent();
            intent.setAction(PAGE_FINISH_ACTION);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }



    /**
     * With no JSON table, only .js, .png, .json and .ani are served, and other names give null.
     * With the table, every name gets a response, using application/octet-stream when its suffix
     * is not listed. All responses carry the UTF-8 charset, images included.
     */
    private ResourceResponse buildWebResourceResponse(String fileName, InputStream inputStream) {
        ResourceResponse webResourceResponse = null;
        if (contentTypeJson == null){
            if (fileName.endsWith(".js")) {
                webResourceResponse = new ResourceResponse("application/x-javascript", "UTF-8", inputStream);
            } else if (fileName.endsWith(".png")) {
                webResourceResponse = new ResourceResponse("image/png", "UTF-8", inputStream);
            } else if (fileName.endsWith(".json")) {
                webResourceResponse = new ResourceResponse("text/plain", "UTF-8", inputStream);
            } else if (fileName.endsWith(".ani")) {
                webResourceResponse = new ResourceResponse("application/octet-stream", "UTF-8", inputStream);
            }
        }else {
            // The suffix keeps the dot, e.g. "res/a.png" gives ".png", which must match the JSON
            // keys. A file name without a dot has the empty suffix.
            String fileSuffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

            // For img/bg.png and a table holding ".png": "image/png", the type is image/png.
            if (contentTypeJson.has(fileSuffix)){
                webResourceResponse = new ResourceResponse(contentTypeJson.optString(fileSuffix), "UTF-8", inputStream);
            }else {
                webResourceResponse = new ResourceResponse("application/octet-stream", "UTF-8", inputStream);
            }
        }


        return webResourceResponse;
    }

    public static class ResourceResponse {
        public String contentType;
        public String charset;
        public InputStream inputStream;
        public Map<String, String> responseHeaders;

        /**
         * This constructor leaves responseHeaders null.
         */
        public ResourceResponse(String contentType, String charset, InputStream inputStream){
            this.contentType = contentType;
            this.charset = charset;
            this.inputStream = inputStream;
        }

        public ResourceResponse(String contentType, String charset, InputStream inputStream, Map<String, String> responseHeaders){
            this.contentType = contentType;
            this.charset = charset;
            this.inputStream = inputStream;
            this.responseHeaders = responseHeaders;
        }

    }

}
