package net.mivorio.dev260045.app790958;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset file name (relative to the playlist folder) or a URL;
 * it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder with no uri and no type; no track is the same as it.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * True when both are null or a.isSameAs(b).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Same uri, title, description and type.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A live stream or a remote file: the uri is a URL.
     */
    public boolean isRemote() {
        return type == TrackType.STREAM || type == TrackType.FILE;
    }

    /**
     * Only remote files can be downloaded into the cache; live streams cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * The kinds of track named by a screen's track_types array ("asset", "stream", "file").
     */
    public enum TrackType {
        ASSET, STREAM, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
