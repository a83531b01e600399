// Stand-in for the media app's (com.valdetra.media, another program) base media record: one row of its
// provider (a song or an online station). Equal when of the same kind with the same id and path, so a
// record re-read from the provider matches the one being played.
package com.valdetra.media.entities;

import java.util.Objects;

public class MediaSource {
    private Integer id;
    private String path;
    private String displayName;
    private String artist;
    private int duration;
    private boolean favorite;

    public MediaSource(Integer id, String path, String displayName, String artist, int duration, boolean favorite) {
        this.id = id;
        this.path = path;
        this.displayName = displayName;
        this.artist = artist;
        this.duration = duration;
        this.favorite = favorite;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    /** Length in milliseconds (0 for a stream). */
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean getFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        MediaSource other = (MediaSource) o;
        return Objects.equals(id, other.id) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), id, path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", path=" + path + ", name=" + displayName
                + ", artist=" + artist + ", duration=" + duration + ", favorite=" + favorite + "}";
    }
}
