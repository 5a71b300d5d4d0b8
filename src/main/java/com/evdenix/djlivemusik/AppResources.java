/*
 * Resolves the app's display name, preferring a string resource id and otherwise the label loaded
 * from the package manager.
 */
package com.evdenix.djlivemusik;

import android.content.Context;

/**
 * The app's own name, for texts shared from the screens.
 */
public final class AppResources {

    private AppResources() {
    } // AppResources()

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getDefaultSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    } // getDefaultSourceId()

    public static String getAppName(Context context, int sourceId) {
        // Only a positive id is a string resource. A zero or negative id falls back to the package
        // manager's label.
        if (sourceId > 0) {
            return context.getString(sourceId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    } // getAppName()

} // class AppResources
