/*
 * Callback that takes the tags read for an AudioItem and copies them into the owning Audio284213's
 * track-info fields. The title and description come from the item; pending state is then cleared
 * and dialog 2 is shown.
 */
package com.bradator.soylunanewsongs;

final class Audio284213TrackTagsListener
    implements TrackTagsListener
{

    final Audio284213 audio;
    final AudioItem item;

    Audio284213TrackTagsListener(Audio284213 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With no tags, artist, album and year become empty strings instead of keeping values from
        // an earlier track.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTask = null;
        audio.showDialog(2);
    }
}
