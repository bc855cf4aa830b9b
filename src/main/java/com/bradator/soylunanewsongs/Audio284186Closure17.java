package com.bradator.soylunanewsongs;

final class Audio284186Closure17
    implements TrackTagsListener
{

    final Audio284186 audio;
    final AudioItem item;

    Audio284186Closure17(Audio284186 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        audio.removeDialog(3);
        // stops blinking
        Audio284186.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (tags != null)
        {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshes the track list
        Audio284186.access$5100(audio);
        audio.showingTrackInfo = true;
        // shows the refresh item
        Audio284186.access$5500(audio);
        audio.showDialog(2);
    }
}
