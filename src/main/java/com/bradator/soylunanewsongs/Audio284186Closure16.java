package com.bradator.soylunanewsongs;

final class Audio284186Closure16 implements ShoutcastFetcher.Listener
{
    final Audio284186 audio;
    final AudioItem item;

    Audio284186Closure16(Audio284186 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo)
    {
        // shows the track info of the item together with the fetched stream info
        Audio284186.access$3300(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        }
        audio.lastBadHtml = s;
    }
}
