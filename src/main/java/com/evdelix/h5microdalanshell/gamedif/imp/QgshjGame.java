package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;
import android.text.TextUtils;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QgshjGame extends AbsBaseGame {

    /**
     * Captured from the first URL that matches, then reused for every later URL.
     */
    private String SHJ_QG_FLAG;

    public QgshjGame(Context context) {
        super(context);
    }

    @Override
    public String getLocalResourceResponse(String url) {
        if (TextUtils.isEmpty(SHJ_QG_FLAG)) {
            // The match is greedy: it runs from the first "cn_" to the last "/" in the URL, and
            // that "/" may lie inside the query.
            Pattern pattern = Pattern.compile("cn_[\\s\\S]+/");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                SHJ_QG_FLAG = matcher.group();
            }
        }
        String localPath = null;
        if (!TextUtils.isEmpty(SHJ_QG_FLAG) && url.contains(SHJ_QG_FLAG)) {
            url = url.substring(url.indexOf(SHJ_QG_FLAG) + SHJ_QG_FLAG.length());
            int charIndex = url.indexOf("?");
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
