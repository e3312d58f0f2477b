/*
 * Small helpers that check for and read files bundled in the app's assets.
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

public class AssetsUtil {

    /**
     * Whether the assets root holds a file or folder of that name: a folder lists its files, a
     * file opens.
     */
    public static boolean fileExists(Context context, String name) {
        AssetManager assets = context.getAssets();
        try {
            // list gives an empty array for a plain file, so a file falls through to open; a name
            // that is neither makes open throw, which gives false.
            if (assets.list(name).length > 0) {
                return true;
            }
            assets.open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The asset's text, or "" when it can't be read.
     */
    public static String readFile(Context context, String path) {
        try {
            // readText closes the stream, also when reading fails.
            return FileUtil.readText(context.getAssets().open(path));
        } catch (IOException e) {
            return "";
        }
    }
}
