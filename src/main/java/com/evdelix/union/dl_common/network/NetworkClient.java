/*
 * Sends the SDK's GET requests, each on a new thread, and hands the outcome to an HttpCallback on
 * the main thread. get does the network work, and deliver picks onSuccess or onFail by whether a
 * JSON object was parsed.
 */
package com.evdelix.union.dl_common.network;

import android.os.Handler;
import android.os.Looper;

import com.evdelix.h5microdalanshell.utils.FileUtil;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkClient {

    private static final NetworkClient sInstance = new NetworkClient();

    public static NetworkClient getInstance() {
        return sInstance;
    }

    /**
     * GET on a background thread. A 200 answer whose body is a JSON object goes to onSuccess as a
     * JSONObject; no connection, another status or a body that is not JSON goes to onFail, with
     * status 0 when no status was read.
     */
    public void get(final String url, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when openConnection or getResponseCode throws, which is how a refused
                // connection reports 0.
                int status = 0;
                JSONObject result = null;
                String error;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    status = connection.getResponseCode();
                    // Any other status skips the body: for a 500, result stays null and deliver
                    // calls onFail with 500 and the response message.
                    if (status == HttpURLConnection.HTTP_OK) {
                        // A 200 body that is not a JSON object throws JSONException, so onFail
                        // gets status 200 with the exception's text.
                        result = new JSONObject(FileUtil.readText(connection.getInputStream()));
                    }
                    error = connection.getResponseMessage();
                } catch (IOException | JSONException e) {
                    error = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Called after disconnect and outside the try, so exactly one callback is posted
                // whatever happened.
                deliver(callback, result, status, error);
            }
        }).start();
    }

    private static void deliver(final HttpCallback callback, final JSONObject result, final int status, final String error) {
        // A Handler on the main looper runs the callback on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFail(status, error);
                }
            }
        });
    }
}
