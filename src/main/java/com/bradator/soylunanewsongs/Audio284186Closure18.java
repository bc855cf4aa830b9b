package com.bradator.soylunanewsongs;

final class Audio284186Closure18
    implements Runnable
{

    final Audio284186 audio;
    final AudioItem item;

    Audio284186Closure18(Audio284186 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // stops blinking
        Audio284186.access$5300(audio);
        // shows the refresh item
        Audio284186.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = item.artist;
        audio.trackInfoAlbum = item.album;
        audio.trackInfoYear = item.year;
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshes the track list
        Audio284186.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
