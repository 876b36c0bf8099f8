package com.mivorio.dev845013.app1023658;

/*
 * STAND-IN for the app's ad service, which cannot be had here. It shows no ad: the ad container
 * is hidden and the screens run without it.
 */

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into container (which may be null); no ad is had, so it is hidden. */
    public static void loadBanner(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would start a new ad session; there is none. */
    public static void refresh() {
    }
}
