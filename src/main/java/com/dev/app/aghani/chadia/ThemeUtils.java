package com.dev.app.aghani.chadia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources looked up in a theme.
 */
public class ThemeUtils {

    /**
     * The colour a theme attribute points to, or -1 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    /**
     * The resource id a theme attribute points to, or 0 when unresolved.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The context themed with the given style (e.g. the toolbar's theme).
     */
    public static Context getStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Context themed, int primaryColor) {
        return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});

        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
