/*
 * Builds replacement responses for intercepted web requests. One path downloads a resource over
 * HTTPS and rewrites chosen string values in its text; the other serves an asset file's text. Both
 * take the MIME type from the URL's extension and wrap the text, with the same cross-origin
 * headers, in a GameWebViewClient.ResourceResponse. All methods are static and share no state.
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.evdelix.h5microdalanshell.webview.impl.GameWebViewClient;
import com.evdelix.union.dl_common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class ReplaceResourceUtil {

    /**
     * Finds the first text of the form key":"value", and puts replaceValue in place of value,
     * keeping the quotes and the trailing comma. For key cdn, replaceValue b.com and input
     * {"cdn":"a.com","v":1}, the result is {"cdn":"b.com","v":1}. A value followed by } instead of
     * a comma is not matched, and the input comes back unchanged.
     */
    private static String replaceWithKey(String key, String replaceValue, String str) {
        String tempKey = key + "\":\"";
        String tempEnd = "\",";
        Pattern pattern = Pattern.compile(tempKey + "(.*?)" + tempEnd);
        Matcher matcher = pattern.matcher(str);
        // Only the matched value, under this key, is replaced.
        if (matcher.find()) {
            String result = matcher.group();
            result = result.replace(tempKey, "");
            result = result.replace(tempEnd, "");
            LogUtil.e("result--->" + result);
            // The new text is joined by concatenation rather than by a regex replacement, so
            // characters such as $ or \ in replaceValue are inserted literally.
            str = str.substring(0, matcher.start()) + tempKey + replaceValue + tempEnd + str.substring(matcher.end());
        }

        return str;
    }

    public static GameWebViewClient.ResourceResponse getWebResourceResponse(Context context, String url, JSONObject needReplaceKeyValue) {
        // Null when the request fails; the WebView then loads the URL itself.
        String responseBody = requestData(url);
        if (responseBody == null) {
            return null;
        }

        // Keys are applied one after another, and each replacement works on the text left by the
        // previous one.
        Iterator<String> iterator = needReplaceKeyValue.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            responseBody = replaceWithKey(key, needReplaceKeyValue.optString(key),responseBody);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        return new GameWebViewClient.ResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(responseBody.getBytes()), buildResponseHeader());
    }

    /**
     * The MIME type comes from url, not from assetsFile.
     */
    public static GameWebViewClient.ResourceResponse getWebResourceResponse(Context context, String url, String assetsFile) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        return new GameWebViewClient.ResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(AssetsUtil.readFile(context, assetsFile).getBytes()), buildResponseHeader());
    }

    /**
     * Returns the whole response body, or null if the URL is malformed or the connection or read
     * fails, including a 10-second connect or read timeout. The URL must use https, because the
     * connection is cast to HttpsURLConnection and a ClassCastException is not caught here.
     */
    private static String requestData(String getUrl) {
        BufferedReader reader = null;
        StringBuffer responseResult = new StringBuffer();
        try {
            URL url = new URL(getUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Lines are appended without their line breaks, so the body becomes a single line,
            // which lets the pattern in replaceWithKey match anywhere in it.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String readLine;
            while ((readLine = reader.readLine()) != null) {
                responseResult.append(readLine);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseResult.toString();
    }

    private static Map<String, String> buildResponseHeader() {
        Map<String, String> responseHeaders = new HashMap<>();
        responseHeaders.put("Access-Control-Allow-Origin", "*");
        responseHeaders.put("Access-Control-Allow-Headers", "X-Requested-With");
        responseHeaders.put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
        responseHeaders.put("Access-Control-Allow-Credentials", "true");
        return responseHeaders;
    }

}
