/*
 * Runnable that removes dialog 3 of the owning Audio284213 and shows a long toast saying track
 * info could not be fetched.
 */
package com.bradator.soylunanewsongs;

import android.widget.Toast;

final class Audio284213TrackInfoErrorRunnable
    implements Runnable
{

    final Audio284213 audio;

    Audio284213TrackInfoErrorRunnable(Audio284213 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
