package com.evdenix.djlivemusik;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and keeps the screen's
 * ad area hidden, so the screens' ad calls run.
 */
public final class AdLoader {

    private AdLoader() {
    } // AdLoader()

    public static void loadAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    } // loadAd()

    public static void reset() {
    } // reset()

} // class AdLoader
