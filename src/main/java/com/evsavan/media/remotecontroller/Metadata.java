/*
 * A mutable holder of one track's texts and duration, with a static helper that writes all five
 * fields to the debug log on one line.
 */
package com.evsavan.media.remotecontroller;

import android.util.Log;

/**
 * The current track's metadata. A new Metadata holds empty texts (not null), the same value that
 * a missing title or album artist is saved as, so an empty track counts as unchanged.
 */
public class Metadata {
    /**
     * The setters store whatever they are given without checks, so a null passed in replaces the
     * empty default.
     */
    private String mTitle = "";
    private String mArtist = "";
    private String mAlbum = "";
    private String mAlbumArtist = "";
    /**
     * Starts at 0; no unit is fixed here.
     */
    private long mDuration;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        mAlbumArtist = albumArtist;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * A stored null prints as the text null, while an empty text leaves nothing after its label,
     * as in "Title : , Artist : ".
     */
    public static void log(String tag, Metadata metadata) {
        Log.d(tag, "Title : " + metadata.getTitle() + ", Artist : " + metadata.getArtist()
                + ", Album : " + metadata.getAlbum() + ", Album Artist : " + metadata.getAlbumArtist()
                + ", Duration : " + metadata.getDuration());
    }
}
