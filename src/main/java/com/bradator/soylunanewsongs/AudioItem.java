// One track of a playlist: an asset file, a remote file, a live stream or a playlist file to expand.
package com.bradator.soylunanewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A playlist track that can be sent in a Parcel; artist, album and year are not set by the
 * constructor and stay null until assigned.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * The single sentinel that none() returns on every call, with an ASSET source and empty uri,
     * title and description.
     */
    private static final AudioItem NONE = new AudioItem(Source.ASSET, "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Source source;

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for REMOTE and LIVE; ASSET and PLAYLIST items count as not remote.
     */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items match when uri and title are equal, with two nulls counting as equal; source,
     * description, artist, album and year are ignored.
     */
    public boolean matches(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
    }

    /**
     * Two nulls are the same, and a null paired with an item is not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads these seven strings back in this order, so both must change
        // together; source must be non-null because name() is called on it.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first four reads give source,
            // uri, title and description, as written.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
