package com.dev.app.aghani.chadia;

import android.content.Context;

/**
 * The application's label, for the share text.
 */
public class AppLabels {

    /**
     * Despite its name: the key of the app label, i.e. its string resource id, or -1.
     */
    public static int getThemeColor(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    public static String getAppLabel(Context context, int key) {
        if (key != -1 && key != 0) {
            return context.getString(key);
        }

        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
