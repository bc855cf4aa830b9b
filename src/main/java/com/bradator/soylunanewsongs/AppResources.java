// App-wide strings: the default share text is the app name.
package com.bradator.soylunanewsongs;

import android.content.Context;

public final class AppResources {
    private AppResources() {
    }

    public static int getDefaultTextResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStringById(Context context, int resId) {
        return context.getString(resId);
    }
}
