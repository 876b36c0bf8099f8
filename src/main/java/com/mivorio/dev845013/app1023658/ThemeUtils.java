/*
 * Static lookups on a context's theme, used to derive text and icon colours. Attributes are
 * resolved through the theme with references followed. Styled-attribute arrays are recycled in
 * finally blocks, so a throw does not leak them. The colour helpers work on ARGB ints and rewrite
 * only their alpha byte.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme. Every method answers 0 (or the colour it was
 * given) when the theme does not define what is asked, so callers keep their defaults.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute points at, e.g. a style; 0 when unresolved. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so an attribute that points at a
        // style comes back with that style's resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that applies styleResId over the given context's theme. */
    public static Context createThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text colour of a (themed) context; 0 when the theme has none. */
    public static int getTextColor(Context themedContext) {
        // The colour may be a plain colour or a selector; getDefaultColor gives the one used when
        // no specific state matches.
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : 0;
        } finally {
            a.recycle();
        }
    }

    /**
     * The inactive variant of activeColor: its alpha scaled by the theme's disabledAlpha, or
     * activeColor itself when the theme gives none.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            if (!a.hasValue(0)) {
                return activeColor;
            }
            float disabledAlpha = a.getFloat(0, 1f);
            // For example, an opaque colour (alpha 255) with a disabledAlpha of 0.5 gives
            // round(127.5) = 128, and the RGB bits are kept.
            int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            a.recycle();
        }
    }

    /** The colour with the 0xDF alpha of the screens' icon tints (their start value 0xDFFFFFFF). */
    public static int toIconColor(int color) {
        // For example, 0xFF336699 becomes 0xDF336699, whatever alpha the input had.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    /** The colour an attribute gives, e.g. colorPrimary; 0 when unresolved. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is returned as is. Otherwise, when the attribute points at
        // a resource, that resource is loaded as a colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
