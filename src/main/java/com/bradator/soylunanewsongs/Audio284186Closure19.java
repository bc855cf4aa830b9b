package com.bradator.soylunanewsongs;

import android.widget.Toast;

final class Audio284186Closure19
    implements Runnable
{

    final Audio284186 audio;

    Audio284186Closure19(Audio284186 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
