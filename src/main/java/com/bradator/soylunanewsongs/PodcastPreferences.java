// Playback preferences read by the screens.
package com.bradator.soylunanewsongs;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Always returns STREAM; the context is not read.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
