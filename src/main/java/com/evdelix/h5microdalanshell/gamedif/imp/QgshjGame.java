/*
 * Maps requests onto the cn_shj_outweb asset folder by cutting each URL after a marker that starts
 * with cn_ and runs to a slash. The marker is learned from the first URL that contains one and is
 * then cached in the instance, so later URLs are served locally only if they hold the same marker.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;
import android.text.TextUtils;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QgshjGame extends AbsBaseGame {

    private String shjQgFlag;

    public QgshjGame(Context context) {
        super(context);
    }

    @Override
    public String getLocalResourceResponse(String url) {
        if (TextUtils.isEmpty(shjQgFlag)) {
            Pattern pattern = Pattern.compile("cn_[\\s\\S]+/");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                shjQgFlag = matcher.group();
            }
        }
        String localPath = null;
        if (!TextUtils.isEmpty(shjQgFlag) && url.contains(shjQgFlag)) {
            url = url.substring(url.indexOf(shjQgFlag) + shjQgFlag.length());
            int charIndex = url.indexOf("?");
            // Strips the query, so a.js?v=1 gives a.js; a remainder that starts with ? is left
            // unchanged.
            if (charIndex > 0) {
                url = url.substring(0, charIndex);
            }
            localPath = "cn_shj_outweb/" + url;

        }

        return localPath;
    }

    @Override
    public boolean canLoadLocal() {
        return true;
    }

}
