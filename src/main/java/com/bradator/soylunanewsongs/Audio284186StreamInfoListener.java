package com.bradator.soylunanewsongs;

final class Audio284186StreamInfoListener implements ShoutcastFetcher.Listener
{
    final Audio284186 audio;
    final AudioItem item;

    Audio284186StreamInfoListener(Audio284186 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        // shows the track info of the item together with the fetched stream info
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        if (code != -3 && code != -1)
        {
            return;
        }
        audio.lastBadHtml = url;
    }
}
