/*
 * Turns resource names into the numeric ids that Android's resource lookups take, by asking the
 * app's Resources for a type and a name; each public method only fixes the type.
 */
package com.evdelix.dl_assembly;

import android.content.Context;

public class AgentResUtils {

    public static int getLayoutId(Context context, String layoutName) {
        return getId(context, "layout", layoutName);
    }

    /**
     * Looks under type id, the kind of id that findViewById takes.
     */
    public static int getViewId(Context context, String viewName) {
        return getId(context, "id", viewName);
    }

    public static int getStyleId(Context context, String styleName) {
        return getId(context, "style", styleName);
    }

    /**
     * getIdentifier looks the name up at runtime and returns 0 when no resource of that type and
     * name exists in this package.
     */
    private static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
