package com.dev.app.aghani.chadia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads. The screens' ad container stays hidden.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
