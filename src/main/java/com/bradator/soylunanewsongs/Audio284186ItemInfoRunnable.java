/*
 * Runnable that fills the owning Audio284186's track-info fields straight from an AudioItem. It
 * then clears the pending item and task, resets the info scroll to the top and swaps dialog 3 for
 * dialog 2.
 */
package com.bradator.soylunanewsongs;

final class Audio284186ItemInfoRunnable
    implements Runnable
{

    final Audio284186 audio;
    final AudioItem item;

    Audio284186ItemInfoRunnable(Audio284186 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = item.artist;
        audio.trackInfoAlbum = item.album;
        audio.trackInfoYear = item.year;
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Shown last so the dialog reads the fields set above.
        audio.showDialog(2);
    }
}
