/*
 * A value object with final fields for a playlist's id, name, description and track list, built by
 * PlaylistFile on load and by PlaylistExpander.
 */
package com.ixvelin.aghanimachhor1;

import java.util.List;

/**
 * A playlist: its id, name, description and tracks. It is not changed after construction;
 * {@link PlaylistExpander} builds a new one.
 */
final class Playlist {

    private final String id;
    private final String name;
    private final String description;
    private final List<Track> tracks;

    Playlist(String id, String name, String description, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        // The list is stored as passed, not copied, so later changes the caller makes to it show
        // through getTracks.
        this.tracks = tracks;
    }

    /**
     * @return the playlist's id
     */
    String getId() {
        return id;
    }

    /**
     * @return the playlist's name
     */
    String getName() {
        return name;
    }

    /**
     * @return the playlist's description
     */
    String getDescription() {
        return description;
    }

    /**
     * @return the playlist's tracks, in order
     */
    List<Track> getTracks() {
        return tracks;
    }
}
