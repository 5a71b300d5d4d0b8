/*
 * Value type for one playlist track, carried in intents and saved state. A track's identity is its
 * source, uri and title, as compared by matches and areSame; description, artist, album and year
 * are metadata only. writeToParcel writes seven strings in a fixed order, and CREATOR reads them
 * back in that same order, with the source passing through its enum name and fromType.
 */
package com.evdenix.djlivemusik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in the saved instance state, so it is
 * Parcelable. For an asset file the uri is the file name inside the playlist's folder; for the
 * other sources it is the URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the screens' track type arrays.
     */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream; it has no end and cannot be cached. */
        STREAM,
        /** A remote .m3u or .pls playlist; the playlist manager expands it into its entries. */
        PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        } // isStream()

        /**
         * The source named by a track type array entry; an unknown or missing name gives null.
         */
        static Source fromType(String type) {
            // Compared ignoring case and surrounding spaces, so " remote " gives REMOTE.
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return null;
        } // fromType()
    } // enum Source

    /**
     * One shared instance with public fields, so a change made through empty() is seen by every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    } // AudioItem()

    /**
     * The shared "no item" value: it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    } // empty()

    public boolean isAsset() {
        return source == Source.ASSET;
    } // isAsset()

    /**
     * A file on a server, which the cache can download. A live stream is not one.
     */
    public boolean isRemote() {
        return source == Source.REMOTE;
    } // isRemote()

    /**
     * True when the uri means something outside the app (a web address), so it can be shared.
     */
    public boolean hasShareableUri() {
        // An ASSET or PLAYLIST item is never shareable, and neither is a remote item with a null
        // or empty uri.
        return (source == Source.REMOTE || source == Source.STREAM)
                && uri != null && uri.length() > 0;
    } // hasShareableUri()

    /**
     * Same track: same source, location and title.
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so the same track with edited metadata
        // still matches.
        return other != null
                && source == other.source
                && equal(uri, other.uri)
                && equal(title, other.title);
    } // matches()

    /**
     * Null-safe matches(): two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.matches(b);
    } // areSame()

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal, and a null never equals text.
        return (a == null) ? (b == null) : a.equals(b);
    } // equal()

    @Override
    public String toString() {
        return source + " " + uri + " (" + title + ")";
    } // toString()

    @Override
    public int describeContents() {
        return 0;
    } // describeContents()

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null source is written as null, and fromType(null) returns null, so null survives the
        // round trip.
        dest.writeString(source == null ? null : source.name());
    } // writeToParcel()

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The read order must mirror writeToParcel, with the source last.
            Source source = Source.fromType(in.readString());
            return new AudioItem(uri, title, description, artist, album, year, source);
        } // createFromParcel()

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        } // newArray()
    };

} // class AudioItem
