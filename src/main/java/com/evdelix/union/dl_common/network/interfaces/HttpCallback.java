/*
 * onSuccess gets the parsed answer; NetworkClient passes a JSONObject.
 */
package com.evdelix.union.dl_common.network.interfaces;

/**
 * Both methods are called on the main thread.
 */
public interface HttpCallback {

    void onSuccess(Object object);

    void onFail(int statusCode, String error);
}
