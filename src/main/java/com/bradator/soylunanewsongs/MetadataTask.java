// Common type of the track-info background tasks; the screens hold one and cancel it.
package com.bradator.soylunanewsongs;

import android.os.AsyncTask;

public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
