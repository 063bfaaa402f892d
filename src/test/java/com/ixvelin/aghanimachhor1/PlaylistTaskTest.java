/*
 * Drives PlaylistFile and PlaylistExpander directly, without a manager. A save followed by a load
 * on a new PlaylistFile carries null strings through as null. A cancel set while the load opens
 * its file is kept, and toPlaylist then gives null. An expander cancelled before build gives null
 * and stays cancelled.
 */
package com.ixvelin.aghanimachhor1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cancellation and null fields of the tasks the playlist managers run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cancelDuringLoadIsKeptAndGivesNoPlaylist() throws Exception {
        new PlaylistFile(new Playlist("p1", "Lessons", "Spoken lessons", Arrays.<Track>asList())).save(app, "list.json");
        final PlaylistFile file = new PlaylistFile();
        // The wrapper sets CANCELLED at the moment load opens the file, so the cancel lands in the
        // middle of the task.
        file.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                file.state = TaskState.CANCELLED;
                return super.openFileInput(name);
            }
        }, "list.json");
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(app));
    }

    @Test
    public void nullStringsSaveAndLoadAsNull() throws Exception {
        // Name, description and the track's title, description and type are all null.
        new PlaylistFile(new Playlist("p1", null, null, Arrays.asList(new Track("a.mp3", null, null, null))))
                .save(app, "list.json");
        final PlaylistFile file = new PlaylistFile();
        file.load(app, "list.json");
        final Playlist playlist = file.toPlaylist(app);
        assertEquals("p1", playlist.getId());
        assertNull(playlist.getName());
        assertNull(playlist.getDescription());
        assertEquals("a.mp3", playlist.getTracks().get(0).file);
        assertNull(playlist.getTracks().get(0).title);
    }

    @Test
    public void expanderCancelledBeforeBuildStaysCancelled() {
        final PlaylistExpander expander = new PlaylistExpander("p1", "Lessons")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"});
        // Cancelling after the tracks are added but before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
