/*
 * Decides whether a txd_dapu request can come from a local copy by checking its file name and v=
 * version against a version list. The list is read from txd_oldVersion.json in the app data
 * directory. When that file is absent, it is downloaded there, and the success callback fills the
 * field. A match returns the URL-decoded path from txd_dapu onward; any other case returns null.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;
import android.util.Log;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;
import com.evdelix.h5microdalanshell.utils.DownloadUtil;
import com.evdelix.h5microdalanshell.utils.FileUtil;
import com.evdelix.union.dl_common.utils.LogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TxdGame extends AbsBaseGame {

    /**
     * Raw JSON text; lookups are plain substring searches, never a parse.
     */
    private String txdVersionJson;

    public TxdGame(Context context) {
        super(context);
        // Kept in app data, so the list is downloaded only while this file is absent.
        File file = new File(context.getApplicationInfo().dataDir, "txd_oldVersion.json");
        if (file.exists()) {
            txdVersionJson = FileUtil.read(file);
            LogUtil.d("txdVersionJson = " + txdVersionJson);
        } else {
            DownloadUtil.download("https://game-res.example/txd/txd_dapu/assets/update/oldFileVersion.json", file, new DownloadUtil.OnDownloadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onSuccess(File file) {
                    txdVersionJson = FileUtil.read(file);
                }

                @Override
                public void onFail(File file, String url) {

                }
            });
        }
    }

    @Override
    public String getLocalResourceResponse(String url) {
        // Only URLs under txd_dapu can be local; the others go to the network.
        if (!url.contains("txd_dapu")) {
            return null;
        }
        String filePath;
        if (url.contains("?")) {
            filePath = url.substring(url.indexOf("txd_dapu"), url.indexOf("?"));
        } else {
            filePath = url.substring(url.indexOf("txd_dapu"));
        }
        int queryIndex = url.contains("?") ? url.indexOf("?") : url.length();
        String fileName = url.substring(url.lastIndexOf("/") + 1, queryIndex);
        // Takes everything after the first v=, so ?v=5 gives 5, while ?v=5&x=1 would give 5&x=1.
        String version = url.substring(url.indexOf("v=") + 2);
        // The exact "name":"version" text searched for in the list, e.g. "b.png":"5".
        String fileVersionJson = "\"" + fileName + "\":\"" + version + "\"";
        // Map files are matched by their directory name, so .../maps/m01/x.jpg?v=3 is looked up as
        // "m01_map.mpt":"3". A file directly in maps is looked up by its own name.
        if (filePath.contains("maps") && filePath.lastIndexOf("/") > filePath.indexOf("maps/") + 5) {
            String mapName = filePath.substring(filePath.indexOf("maps/") + 5, filePath.lastIndexOf("/"));
            fileVersionJson = "\"" + mapName + "_map.mpt\":\"" + version + "\"";
            Log.d("shouldIntercept", "maps fileVersionJson：" + fileVersionJson);
        }
        Log.d("shouldIntercept", "当前文件版本：" + fileVersionJson);
        // The version list may still be downloading; fall back to the network until it is there
        if (txdVersionJson == null || !txdVersionJson.contains(fileVersionJson)) {
            filePath = null;
        } else {
            try {
                // Only matched paths are decoded, turning escapes such as %20 into their
                // characters.
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    @Override
    public boolean canLoadLocal() {
        return true;
    }
}
