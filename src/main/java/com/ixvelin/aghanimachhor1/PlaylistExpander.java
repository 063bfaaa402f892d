/*
 * Chained setters configure the expander, then build copies the template tracks into a new list
 * and appends one Track per array index. build may run on a worker thread, and it shares a
 * volatile TaskState with cancel, which can be called at any time. build checks the state between
 * tracks and once more before returning, and end never overwrites CANCELLED. The template list
 * passed to setTracks is never changed.
 */
package com.ixvelin.aghanimachhor1;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new {@link Playlist} from a template's id, name, description and tracks, with one more
 * track for each index of four parallel string arrays (files, titles, descriptions, types).
 */
final class PlaylistExpander {

    private final String id;
    private final String name;
    private String description;
    private List<Track> tracks = new ArrayList<>();
    /**
     * Empty arrays by default, so a build without addTracks just copies the template tracks.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    /**
     * Cancelled from the main thread while build runs on the worker thread, hence volatile.
     */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * @param id the new playlist's id
     * @param name the new playlist's name
     */
    PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** @return this expander, giving the new playlist this description */
    PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    /** @return this expander, starting the new playlist with these tracks */
    PlaylistExpander setTracks(List<Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    /**
     * Sets the arrays that build adds after the other tracks, one track per index; the four must
     * have the same length.
     * @return this expander
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * @return the new playlist, or null when cancelled or when the four arrays differ in length
     *         (then FAILED)
     */
    Playlist build() {
        // A build that starts after cancel stays CANCELLED and returns null.
        if (state == TaskState.PENDING)
            state = TaskState.RUNNING;
        final int count = files.length;
        // For example, three files but two titles fails before any track is added.
        if (titles.length != count || descriptions.length != count || types.length != count) {
            end(TaskState.FAILED);
            return null;
        }
        // Copied, so the list passed to setTracks is left unchanged.
        final List<Track> all = new ArrayList<>(tracks);
        for (int i = 0; i < count && !isCancelled(); i++)
            all.add(new Track(files[i], titles[i], descriptions[i], types[i]));
        end(TaskState.FINISHED);
        // A cancel that came during the loop stays CANCELLED through end, so the partial list is
        // dropped and null is returned.
        return isCancelled() ? null : new Playlist(id, name, description, all);
    }

    /** Cancels the expansion; a running build returns null. */
    void cancel() {
        state = TaskState.CANCELLED;
    }

    /** @return true when the expansion was cancelled */
    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /** @return true when build has not started */
    boolean isPending() {
        return state == TaskState.PENDING;
    }

    /** @return true when build is under way */
    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** Ends a running build in endState; a CANCELLED state is kept. */
    private void end(TaskState endState) {
        // Only a RUNNING state moves, so the first end wins, and CANCELLED or an earlier end state
        // is kept.
        if (state == TaskState.RUNNING)
            state = endState;
    }
}
