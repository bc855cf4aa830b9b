package com.bradator.soylunanewsongs;

final class Audio284169$16 implements HttpMetadataTask.ResultListener {
    final Audio284169 outer;
    final AudioItem item;
    Audio284169$16(Audio284169 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio284169.access$3300(this.outer, this.item, info);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the message
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastErrorMessage = error;
        }
    }

}
