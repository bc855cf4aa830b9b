// Stand-in for the ad service, which is not rebuilt: the ad layout stays empty.
package com.bradator.soylunanewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    // Would put a banner into adLayout; no ads here.
    public static void attachBanner(Activity activity, LinearLayout adLayout) {
    }

    // Would reload the banners; no ads here.
    public static void refresh() {
    }
}
