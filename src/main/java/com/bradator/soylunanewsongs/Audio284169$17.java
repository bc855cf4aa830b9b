package com.bradator.soylunanewsongs;

final class Audio284169$17 implements TrackInfoListener {
    final Audio284169 outer;
    final AudioItem item;
    Audio284169$17(Audio284169 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        Audio284169.access$5300(this.outer);
        this.outer.reportItemTitle = this.item.title;
        if (info != null) {
            this.outer.reportTitle = info.title;
            this.outer.reportArtist = info.artist;
            this.outer.reportAlbum = info.album;
        } else {
            this.outer.reportTitle = "";
            this.outer.reportArtist = "";
            this.outer.reportAlbum = "";
        }
        this.outer.reportNote = "";
        this.outer.reportItemPath = this.item.path;
        Audio284169.access$5100(this.outer);
        this.outer.reportPending = true;
        Audio284169.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
