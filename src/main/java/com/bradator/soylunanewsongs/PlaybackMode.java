// How the screens play tracks: streamed by AudioService.
package com.bradator.soylunanewsongs;

public enum PlaybackMode {
    /**
     * The only constant, so there is no other playback path to choose.
     */
    STREAM
}
