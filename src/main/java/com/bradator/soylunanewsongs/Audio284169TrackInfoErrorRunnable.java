/*
 * When run, removes dialog 3 from the given Audio284169 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.bradator.soylunanewsongs;

import android.widget.Toast;

final class Audio284169TrackInfoErrorRunnable implements Runnable {
    final Audio284169 outer;
    Audio284169TrackInfoErrorRunnable(Audio284169 outer) {
        this.outer = outer;
    }
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
