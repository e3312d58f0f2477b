/*
 * Reads values from the application's manifest meta-data. The Bundle is loaded once through
 * PackageManager and cached in a static field for later calls; if the lookup fails or gives no
 * meta-data, it is tried again on the next call. Missing keys yield null, false or the given
 * default.
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class XmlUtil {

    private static Bundle metaData;

    public static String getStringValue(Context context, String key){
        Object object = getValue(context, key);
        if (object != null){
            // String.valueOf accepts any stored type, so an Integer 5 gives "5".
            return String.valueOf(object);
        }
        return null;
    }

    public static boolean getBooleanValue(Context context, String key){
        Object object = getValue(context, key);
        if (object != null){
            // The cast requires the manifest value to be a boolean; any other type throws
            // ClassCastException.
            return ((boolean) object);
        }
        return false;
    }

    public static boolean getBooleanValue(Context context, String key, boolean def){
        Object object = getValue(context, key);
        return object != null ? (boolean) object : def;
    }

    public static int getIntValue(Context context, String key, int def){
        Object object = getValue(context, key);
        if (object != null){
            // In the same way, only an integer value is accepted here.
            return ((Integer) object);
        }
        return def;
    }

    private static Object getValue(Context context, String key) {
        Bundle bundle = getMetaData(context);
        if (bundle != null){
            return bundle.get(key);
        }
        return null;
    }

    private static Bundle getMetaData(Context context) {
        if (metaData != null){
            return metaData;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

}
