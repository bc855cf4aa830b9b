// Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
package com.bradator.soylunanewsongs;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        // Truncates to whole seconds, e.g. 3725999 ms gives "1:02:05" and 59999 ms gives "0:59".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
