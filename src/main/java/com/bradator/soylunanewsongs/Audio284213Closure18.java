package com.bradator.soylunanewsongs;

final class Audio284213Closure18
    implements Runnable
{

    final Audio284213 audio;
    final AudioItem item;

    Audio284213Closure18(Audio284213 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // stops blinking
        Audio284213.access$5300(audio);
        // starts the refresh animation
        Audio284213.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = item.artist;
        audio.trackInfoAlbum = item.album;
        audio.trackInfoYear = item.year;
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshes the list
        Audio284213.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
