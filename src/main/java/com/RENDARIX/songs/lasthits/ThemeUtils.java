/*
 * Resolves theme attributes for a context into resource ids and colors, and wraps a context in
 * another theme. resolveColor reads one attribute through a styled-attribute array that it
 * recycles, and the two text-color helpers build on it.
 */
package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Yields 0 when the theme lacks the attribute, so callers must treat 0 as "no resource".
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    static Context themedContext(Context context, int themeResource) {
        return new ContextThemeWrapper(context, themeResource);
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or the given color at 70 percent opacity without one.
     */
    static int getSecondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(context, android.R.attr.textColorSecondary);
        }
        // Keeps the low 24 RGB bits and sets alpha to 0xb3, which is 179 of 255, about 70 percent;
        // for example 0xff336699 becomes 0xb3336699.
        return (color & 0x00ffffff) | 0xb3000000;
    }
}
