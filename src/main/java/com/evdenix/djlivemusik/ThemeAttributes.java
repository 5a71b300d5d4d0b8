/*
 * Static helpers that resolve attributes against a context's current theme, following references,
 * and turn them into resource ids or ARGB colours.
 */
package com.evdenix.djlivemusik;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    } // ThemeAttributes()

    /** The resource id an attribute of the theme refers to, or 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; resourceId stays 0
        // when that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    } // getThemeResId()

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    } // getThemedContext()

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    } // getForegroundColor()

    /** activeColor dimmed by the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // 0.5 applies when the theme defines no disabledAlpha: an opaque colour's alpha 255
        // becomes round(127.5) = 128, while red, green and blue stay.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                          Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    } // getInactiveColor()

    /** The colour an attribute of the theme gives, directly or through a colour resource. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute the theme does not define gives opaque black.
            return Color.BLACK;
        }
        if (value.resourceId != 0) {
            // The resource may be a colour state list; only its default colour is used.
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        // An inline colour value holds its ARGB in data.
        return value.data;
    } // getColor()

} // class ThemeAttributes
