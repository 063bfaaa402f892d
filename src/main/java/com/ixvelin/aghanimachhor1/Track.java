package com.ixvelin.aghanimachhor1;

/**
 * One entry of a {@link Playlist}: its file, title, description and track type.
 */
final class Track {

    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
