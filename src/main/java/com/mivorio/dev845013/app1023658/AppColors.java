/*
 * Gets the app's display name, either from the label string resource or, when there is none, from
 * the package manager's application label.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;

/**
 * The app's name for texts that name the app, e.g. the share text of a track without a title.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The string resource id of the app's label; 0 when the label is no resource. Never -1. */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from labelResId when it is set. */
    public static String getLabel(Context context, int labelResId) {
        // Both 0 and -1 count as "no resource id", so the name comes from loadLabel instead of
        // getString.
        if (labelResId != 0 && labelResId != -1) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
