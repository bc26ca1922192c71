/*
 * Holds one playlist track's title, description, uri, kind and optional artist, album and year,
 * and carries it between components as a Parcelable. The kind decides how the track is played:
 * only ASSET is read from the app's assets, and only a non-live http or https uri counts as
 * downloadable. Two tracks are the same track when their normalized uris match ignoring case,
 * while equals compares every field.
 */
package com.RENDARIX.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as named in the track types array.
     */
    public enum TrackType {
        ASSET, URL, LIVE;

        boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType fromName(String name) {
            // Names match ignoring case; any name other than live or url, null included, gives
            // ASSET.
            if ("live".equalsIgnoreCase(name)) {
                return LIVE;
            }
            return "url".equalsIgnoreCase(name) ? URL : ASSET;
        }
    }

    /**
     * Every call to empty() returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isRemoteUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        return isRemoteUrl() && !type.isLiveStream();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.equal(title, other.title) && EqualsUtil.equal(description, other.description)
                && EqualsUtil.equal(uri, other.uri) && type == other.type && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes only the uri, which stays consistent with equals because equal items have equal
        // uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the same order that createFromParcel reads them; the type travels
        // as its enum name and is restored with valueOf.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
