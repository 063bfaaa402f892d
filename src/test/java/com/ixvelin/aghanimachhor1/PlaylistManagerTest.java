/*
 * Runs once per manager number, loading the class AudioNNNNN_PlaylistManager by reflection and
 * reaching its static methods through call(), which takes whichever of two names the class
 * declares. handle() builds an action under the manager's own prefix, invokes onHandleIntent
 * directly on the test thread, and returns only the broadcasts sent during that call, so each
 * check sees what one action did. Status is read back through the manager's status reader and, in
 * one test, written straight into the shared preferences file named by the prefix. Tests check
 * broadcasts, the stored status and the current playlist together.
 */
package com.ixvelin.aghanimachhor1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives each of the 18 playlist managers through its own actions and checks its broadcasts,
 * stored status and current playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use one prefix for every manager, while actions and broadcasts use the per-manager
     * prefix.
     */
    private static final String EXTRA = "com.ixvelin.aghanimachhor1.PlaylistManager.extra.";
    /**
     * The tracks expected from the app's four playlist_* arrays, each joined as
     * file|title|description|type, the form tracks() produces.
     */
    private static final List<String> ARRAY_TRACKS = Arrays.asList(
            "intro.mp3|Introduction|The first track|audio", "lesson.mp3|Lesson|The second track|audio");

    /**
     * Names each run by its manager number.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        final List<Object[]> managers = new ArrayList<>();
        for (String number : new String[] {"66822", "66828", "66841", "66846", "66847", "66850", "66860",
                "66890", "66929", "66931", "66934", "66936", "66954", "66956", "66957", "66963", "66964", "66978"})
            managers.add(new Object[] {number});
        return managers;
    }

    private final String number;
    private final String prefix;
    private final Class<?> manager;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        // Actions, broadcasts and the preferences file use a dot before PlaylistManager; the class
        // name uses an underscore.
        prefix = "com.ixvelin.aghanimachhor1.Audio" + number + ".PlaylistManager";
        manager = Class.forName("com.ixvelin.aghanimachhor1.Audio" + number + "_PlaylistManager");
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        final Playlist playlist = template();
        call("setCurrentPlaylist", "setPlaylist", playlist);
        final IntentService service = create();
        // handleOne also asserts that exactly one broadcast was sent.
        assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", handleOne(service, "SAVE", "FILENAME", "list.json").getAction());

        // The cast makes the varargs call pass one null argument rather than a null array.
        call("setCurrentPlaylist", "setPlaylist", (Playlist) null);
        final Intent loaded = handleOne(service, "LOAD", "FILENAME", "list.json");
        assertEquals(prefix + ".broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        // A playlist just saved loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertPlaylist(playlist.getId(), playlist.getName(), playlist.getDescription(), tracks(playlist), current());
    }

    @Test
    public void loadReportsStaleMissingEmptyNameAndNoPlaylist() throws Exception {
        call("setCurrentPlaylist", "setPlaylist", template());
        final IntentService service = create();
        handle(service, "SAVE", "FILENAME", "old.json");
        // Backdates old.json by two hours (7200000 ms), so against a one-hour MAX_AGE_MILLISECS
        // (3600000) it is STALE.
        assertTrue(new File(app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 7200000L));
        // Text that does not parse as a playlist, for the last load case.
        try (OutputStream out = app.openFileOutput("text.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        // A stale file and a missing one both broadcast PLAYLIST_NOT_LOADED, with STALE and
        // NOT_FOUND.
        assertFailure(handleOne(service, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 3600000L),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertFailure(handleOne(service, "LOAD", "FILENAME", "absent.json"), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.NOT_FOUND);
        // An empty file name sends ERROR, while unparsable content sends PLAYLIST_NOT_LOADED; both
        // store ERROR_LOADING.
        assertFailure(handleOne(service, "LOAD", "FILENAME", ""), "ERROR", PlaylistStatus.ERROR_LOADING);
        assertFailure(handleOne(service, "LOAD", "FILENAME", "text.json"), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsArrayTracksAndSaves() throws Exception {
        final Playlist playlist = template();
        call("setCurrentPlaylist", "setPlaylist", playlist);
        // SAVE_AFTER_EXPANDING makes EXPAND also save to FILENAME, so exactly two broadcasts
        // follow: expanded, then saved.
        final List<Intent> sent = handle(create(), "EXPAND", "FILES_RES_ID", R.array.playlist_files,
                "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                "TRACK_TYPES_RES_ID", R.array.playlist_track_types, "SAVE_AFTER_EXPANDING", true,
                "FILENAME", "expanded.json");

        assertEquals(2, sent.size());
        assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("p1", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
        final List<String> expected = new ArrayList<>();
        // These four managers' chains copy no tracks from the template, and two copy no description.
        if (!Arrays.asList("66822", "66828", "66929", "66931").contains(number))
            expected.addAll(tracks(playlist));
        expected.addAll(ARRAY_TRACKS);
        final boolean copiesDescription = !Arrays.asList("66841", "66846").contains(number);
        assertPlaylist(playlist.getId(), playlist.getName(), copiesDescription ? playlist.getDescription() : null,
                expected, current());
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithArraysOfDifferentLengths() throws Exception {
        final IntentService service = create();
        call("setCurrentPlaylist", "setPlaylist", (Playlist) null);
        // With no current playlist, EXPAND sends ERROR and stores ERROR_EXPANDING.
        assertFailure(handleOne(service, "EXPAND"), "ERROR", PlaylistStatus.ERROR_EXPANDING);

        call("setCurrentPlaylist", "setPlaylist", template());
        // The framework's email address types have four entries, the app's arrays two.
        final Intent error = handleOne(service, "EXPAND", "FILES_RES_ID", R.array.playlist_files,
                "TITLES_RES_ID", android.R.array.emailAddressTypes, "DESCRIPTIONS_RES_ID",
                R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertFailure(error, "ERROR", PlaylistStatus.ERROR_EXPANDING);
        // The error still names the playlist being expanded.
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        call("setCurrentPlaylist", "setPlaylist", template());
        final IntentService service = create();
        handle(service, "SAVE", "FILENAME", "list.json");
        // CANCEL goes through onStartCommand rather than handle(); the LOAD and EXPAND handled
        // afterwards both report cancellation, so the cancel stays in force for later tasks.
        service.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);

        assertFailure(handleOne(service, "LOAD", "FILENAME", "list.json"), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertFailure(handleOne(service, "EXPAND", "FILES_RES_ID", R.array.playlist_files), "ERROR",
                PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusReadersReportStoredStatus() throws Exception {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit() writes synchronously, so the readers below see the new value at once.
            app.getSharedPreferences(prefix, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            final boolean expanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(stored, status());
            // For example, with SAVING stored, isExpanding and isLoadingOrExpanding are false and
            // isSavingOrExpanding is true.
            assertEquals(expanding, call("isExpanding", null, app));
            assertEquals(expanding || stored == PlaylistStatus.LOADING, call("isLoadingOrExpanding", null, app));
            assertEquals(expanding || stored == PlaylistStatus.SAVING, call("isSavingOrExpanding", null, app));
        }
    }

    private static Playlist template() {
        return new Playlist("p1", "Lessons", "Spoken lessons",
                Arrays.asList(new Track("welcome.mp3", "Welcome", "A greeting", "speech")));
    }

    private static List<String> tracks(Playlist playlist) {
        final List<String> tracks = new ArrayList<>();
        for (Track track : playlist.getTracks())
            tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        return tracks;
    }

    private static void assertPlaylist(String id, String name, String description, List<String> tracks, Playlist actual) {
        assertEquals(id, actual.getId());
        assertEquals(name, actual.getName());
        assertEquals(description, actual.getDescription());
        assertEquals(tracks, tracks(actual));
    }

    private void assertFailure(Intent broadcast, String action, PlaylistStatus status) throws Exception {
        assertEquals(prefix + ".broadcast." + action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private PlaylistStatus status() throws Exception {
        // Whichever reader the class declares is passed the app context.
        return (PlaylistStatus) call("readStatus", "getStatus", app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist", "getPlaylist");
    }

    /** Calls the manager's static method of either name. */
    private Object call(String name, String otherName, Object... args) throws Exception {
        // Takes the first declared method with either name, whatever its parameters; invoke with a
        // null target only works for a static method.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) || method.getName().equals(otherName)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private IntentService create() {
        // create() runs only onCreate; actions are then run through onHandleIntent by handle().
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    /** Runs the action with the extras (name, value pairs) and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService service, String action, Object... extras) throws Exception {
        final Intent intent = new Intent(prefix + ".action." + action);
        // Extras come in name, value pairs; resource ids go in as int, the age limit as long,
        // flags as boolean, and anything else as a String.
        for (int i = 0; i < extras.length; i += 2) {
            final Object value = extras[i + 1];
            if (value instanceof Integer)
                intent.putExtra(EXTRA + extras[i], (Integer) value);
            else if (value instanceof Long)
                intent.putExtra(EXTRA + extras[i], (Long) value);
            else if (value instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
            else
                intent.putExtra(EXTRA + extras[i], (String) value);
        }
        // Counting first lets the result hold only the broadcasts this action sends.
        final int before = shadowOf(app).getBroadcastIntents().size();
        final Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        final List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Copied out because subList is only a view of the shadow's list.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private Intent handleOne(IntentService service, String action, Object... extras) throws Exception {
        final List<Intent> sent = handle(service, action, extras);
        assertEquals(1, sent.size());
        return sent.get(0);
    }
}
