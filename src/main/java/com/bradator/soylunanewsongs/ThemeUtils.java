// Reads resources and colours from themes (toolbar theme, text colours).
package com.bradator.soylunanewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; 0 means the attribute
        // is not in the theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int resId) {
        // A fresh theme with only this style applied (force true), independent of the context's
        // current theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context context, int attr) {
        // Fallback 0 is fully transparent.
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // A one-attribute array, so the colour sits at index 0; recycle in finally hands the
        // TypedArray back even if getColor throws.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
