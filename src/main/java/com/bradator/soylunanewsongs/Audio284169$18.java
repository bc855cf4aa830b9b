package com.bradator.soylunanewsongs;

final class Audio284169$18 implements Runnable {
    final Audio284169 outer;
    final AudioItem item;
    Audio284169$18(Audio284169 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    public final void run() {
        this.outer.removeDialog(3);
        Audio284169.access$5300(this.outer);
        Audio284169.access$5500(this.outer);
        this.outer.reportItemTitle = this.item.title;
        this.outer.reportTitle = "";
        this.outer.reportArtist = "";
        this.outer.reportAlbum = "";
        this.outer.reportNote = "";
        this.outer.reportItemPath = this.item.path;
        Audio284169.access$5100(this.outer);
        this.outer.reportPending = true;
        this.outer.showDialog(2);
    }
}
