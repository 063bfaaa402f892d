/*
 * A one-shot task object: it is made empty for load or with a Playlist for save, one of those runs
 * on a worker thread, and the caller then reads state, timestamp and toPlaylist. state goes from
 * PENDING to RUNNING to FINISHED or FAILED. end leaves a CANCELLED set from another thread in
 * place, so a cancelled task never reports success. The file is UTF-8 JSON in the app's private
 * files, written whole by save and read whole by load.
 */
package com.ixvelin.aghanimachhor1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a {@link Playlist} from, or saves one to, a file in the app's private files, as one JSON
 * object: {@code {"id", "name", "description", "tracks": [{"file", "title", "description",
 * "type"}, ...]}}. A null string is left out and reads back as null.
 */
final class PlaylistFile {

    /**
     * PENDING until load or save starts. A manager sets CANCELLED from the main thread while the
     * worker thread runs the task, hence volatile.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * After a load: the file's last-modified time, in milliseconds since the epoch.
     */
    long timestamp;

    private Playlist playlist;

    /**
     * A file to load.
     */
    PlaylistFile() {
    }

    /**
     * A file to save playlist to.
     */
    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the private file filename. Content that is not a playlist ends FAILED without an
     * exception; a cancel during the read ends CANCELLED.
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read
     */
    void load(Context context, String filename) throws IOException {
        if (state == TaskState.PENDING)
            state = TaskState.RUNNING;
        // The whole file is collected in memory first, because JSONObject parses from the complete
        // text.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int n;
            // The cancel check comes after each read, so the chunk read when a cancel is seen is
            // not kept.
            while ((n = in.read(buffer)) != -1 && !isCancelled())
                bytes.write(buffer, 0, n);
        } catch (IOException e) {
            // A missing file or a read error ends FAILED, unless the state is already CANCELLED,
            // and is rethrown to the caller.
            end(TaskState.FAILED);
            throw e;
        }
        if (isCancelled())
            return;
        // File.lastModified gives 0 if the file is gone by now.
        timestamp = context.getFileStreamPath(filename).lastModified();
        try {
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // getJSONArray throws when tracks is missing or not an array, and getJSONObject throws
            // when an entry is not an object; both end FAILED in the catch below.
            final JSONArray array = json.getJSONArray("tracks");
            final List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                final JSONObject track = array.getJSONObject(i);
                tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            // playlist is set even when a cancel came during the loop, but end then keeps
            // CANCELLED, so toPlaylist still returns null.
            playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                    json.optString("description", null), tracks);
            end(TaskState.FINISHED);
        } catch (JSONException e) {
            end(TaskState.FAILED);
        }
    }

    /**
     * Writes the playlist to the private file filename, replacing it. A save is not cut short by
     * a cancel, so no half-written file is left.
     * @throws IOException when the file cannot be written
     */
    void save(Context context, String filename) throws IOException {
        if (state == TaskState.PENDING)
            state = TaskState.RUNNING;
        boolean saved = false;
        try {
            final JSONArray tracks = new JSONArray();
            // JSONObject.put with a null value removes the key, which is how null fields are left
            // out of the file.
            for (Track track : playlist.getTracks())
                tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
            final JSONObject json = new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
                    .put("description", playlist.getDescription()).put("tracks", tracks);
            // try-with-resources closes the stream before saved is set, so a failing close also
            // ends FAILED.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            saved = true;
        } catch (JSONException e) {
            // Wrapped so that callers handle one exception type; the finally still records FAILED.
            throw new IOException(e);
        } finally {
            // Runs on every exit, thrown exceptions included, so a save that set RUNNING never
            // stays RUNNING.
            end(saved ? TaskState.FINISHED : TaskState.FAILED);
        }
    }

    /**
     * @param context unused; the playlist was read by {@link #load}
     * @return the playlist, or null when the load did not finish
     */
    Playlist toPlaylist(Context context) {
        // FINISHED is reached only by a load or save that ran to its end; after a save, this
        // returns the playlist that was saved.
        return state == TaskState.FINISHED ? playlist : null;
    }

    /** @return true when the task was cancelled */
    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /** @return true when the task failed */
    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /** @return true when the task has not started */
    boolean isPending() {
        return state == TaskState.PENDING;
    }

    /** @return true when the task is under way */
    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** Ends a running task in endState; a CANCELLED state is kept. */
    private void end(TaskState endState) {
        if (state == TaskState.RUNNING)
            state = endState;
    }
}
