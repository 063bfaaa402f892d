/*
 * Each test sends AudioCacheService an action through start(), then hands each service it starts
 * to runNext(), which runs that service's onHandleIntent on the test thread and idles the main
 * looper so its broadcasts arrive. Results are read back through the bound service's store methods
 * and through sent(), which finds the last broadcast with a given action. A loopback HttpServer
 * built for each test serves a small audio body, an HTML page, and a slow body that blocks on the
 * hold latch, so a download can be cancelled while it runs. Work that finishes on other threads is
 * polled with await().
 */
package com.ixvelin.aghanimachhor1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the app joins it: started with its actions, bound for the store calls,
 * and the services it starts run by the host. Downloads come from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by actions, extras and broadcasts; for example start("DOWNLOAD",
     * "FROM_URI", url) builds the action X + "AudioCache.action.DOWNLOAD" with the extra X +
     * "extra.FROM_URI".
     */
    private static final String X = "com.ixvelin.aghanimachhor1.";
    private static final String BROADCAST = X + "AudioCache.broadcast.";
    /**
     * Only the bytes matter: the cached file is compared with them byte for byte, so they need not
     * be real audio.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    /**
     * Opened by the cancel test or by tearDown to let /slow.mp3 send its second chunk; with a
     * count of one, a single countDown opens it for good.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, so it is held in an
     * atomic reference.
     */
    private final AtomicReference<String> accept = new AtomicReference<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from getAddress; backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            accept.set(exchange.getRequestHeaders().getFirst("Accept"));
            serve(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.html", exchange -> serve(exchange, "text/html", "<html/>".getBytes()));
        // Sends a first chunk, then holds the rest until the test lets it go.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body with no declared length, so the client cannot
            // tell the body is done after the first chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO);
            // Flushing pushes the first chunk out so the download can reach DOWNLOADING while the
            // handler waits below.
            exchange.getResponseBody().flush();
            try {
                // Bounded at ten seconds so a test that never opens the latch cannot block the
                // handler thread forever.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; onBind is then called directly to reach the store through
        // the ServiceBinder, as a bound client would.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // The latch is opened before stop(0) so a /slow.mp3 handler still waiting can finish its
        // exchange.
        hold.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileOnceThenFindsItInCache() throws Exception {
        final String url = url("/a.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD start only queues a start of FileDownloader; runNext runs that download
        // here.
        runNext(FileDownloader.class, FileDownloader::onHandleIntent);

        final String path = service.getPath(url);
        // The downloader asked the server for any audio type.
        assertEquals("audio/*", accept.get());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // DOWNLOADING and DOWNLOADED both carry the local path the store chose for the URL.
        assertEquals(path, sent(BROADCAST + "DOWNLOADING").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(path, sent(BROADCAST + "DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals("DOWNLOADED", sent(BROADCAST + "STATUS_CHANGE").getStringExtra(X + "extra.STATUS"));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isCached(url));

        // A second request for a URL already cached is answered with ALREADY_IN_CACHE and starts
        // no service, as the null next started service shows.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, sent(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlPageOrHttpErrorEndsInError() throws Exception {
        // Each case pairs a path with text the error message must contain: a page served as
        // text/html, and a path with no context, which the server answers with 404.
        final String[][] cases = {{"/page.html", "text/html"}, {"/missing.mp3", "404"}};
        for (String[] c : cases) {
            final String url = url(c[0]);
            start("DOWNLOAD", "FROM_URI", url);
            runNext(FileDownloader.class, FileDownloader::onHandleIntent);

            assertEquals(DownloadStatus.ERROR, service.getStatus(url));
            final Intent error = sent(BROADCAST + "ERROR");
            // sent() returns the latest ERROR, so on the second pass this reads that case's own
            // error, not the first one.
            assertEquals(url, error.getStringExtra(X + "extra.FILE"));
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(c[1]));
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String url = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // Started through startCommand instead of runNext, so the download runs off the test
        // thread and the test stays free to cancel it.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // DOWNLOADING means the first chunk has arrived while the server still holds back the
        // rest.
        await(() -> service.getStatus(url) == DownloadStatus.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload queued another start of the downloader; it goes to the same running
        // instance as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The server is released only after the cancel is delivered, so the download is still open
        // when the cancel takes effect.
        hold.countDown();

        await(() -> service.getStatus(url) == DownloadStatus.CANCELLED);
        // A cancelled download leaves no partial file at the store's path.
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFileOrTellsWhyNot() throws Exception {
        final String url = url("/a.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class, FileDownloader::onHandleIntent);
        final File file = new File(service.getPath(url));

        start("DELETE", "FROM_URI", url);
        // Deletion is awaited because it ends off the test thread; after a delete the store's
        // status for the URL is READY.
        await(() -> service.getStatus(url) == DownloadStatus.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getPath(), sent(BROADCAST + "DELETED").getStringExtra(X + "extra.TO_PATH"));

        // A directory that is not empty cannot be deleted.
        final File full = new File(service.getDirectory(), "full");
        // mkdirs creates both full and its child x, leaving full a directory that is not empty.
        assertTrue(new File(full, "x").mkdirs());
        // The entry is pointed at that directory and marked downloaded so that DELETE tries to
        // remove it.
        service.setPath(url, full.getPath());
        service.setDownloaded(url, true);
        start("DELETE", "FROM_URI", url);
        // Waits for any ERROR broadcast, since the status is not what this case checks.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (BROADCAST + "ERROR").equals(i.getAction())));
        assertEquals(url, sent(BROADCAST + "ERROR").getStringExtra(X + "extra.FILE"));
        // A failed delete leaves the entry marked as cached.
        assertTrue(service.isCached(url));
    }

    @Test
    public void savedStoreLoadsBackAndUnreadableFileKeepsTheStore() throws Exception {
        final String url = url("/a.mp3");
        // The path need not exist on disk; only the store's record of it is saved.
        service.setPath(url, "/x/a.mp3");
        service.setProgressAndStatus(url, 100, DownloadStatus.DOWNLOADED);
        service.setDownloaded(url, true);
        start("SAVE_CACHE", "FILENAME", "one.dat");
        runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        assertEquals("one.dat", sent(BROADCAST + "SAVED").getStringExtra(X + "extra.FILENAME"));

        // Changed after the save so the load can be seen to put back the saved DOWNLOADED.
        service.setStatus(url, DownloadStatus.ERROR);
        start("LOAD_CACHE", "FILENAME", "one.dat");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        assertEquals("one.dat", sent(BROADCAST + "LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("/x/a.mp3", service.getPath(url));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));
        assertEquals(100, service.getItem(url).progress);
        assertTrue(service.isCached(url));

        // A directory under the name cannot be read as a file.
        assertTrue(app.getFileStreamPath("bad.dat").mkdirs());
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // A failed load reports an empty FILE extra, unlike download errors, which carry the URL.
        assertEquals("", sent(BROADCAST + "ERROR").getStringExtra(X + "extra.FILE"));
        assertEquals("/x/a.mp3", service.getPath(url));
    }

    @Test
    public void queueLoadSavesTheCurrentStoreFirstAndDestroySavesItToo() throws Exception {
        final String url = url("/a.mp3");
        // Loading one.dat makes it the store's current file name, which the save below uses.
        start("LOAD_CACHE", "FILENAME", "one.dat");
        runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        assertFalse(service.isKnown(url));

        // The STATUS_CHANGE broadcast shows the store told its listener of the new status.
        service.setStatus(url, DownloadStatus.QUEUED);
        assertEquals("QUEUED", sent(BROADCAST + "STATUS_CHANGE").getStringExtra(X + "extra.STATUS"));
        // queueLoad starts a saver for the current name and then a loader for the new one; runNext
        // returns each FILENAME, so the order is checked.
        service.queueLoad("two.dat");
        assertEquals("one.dat", runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent));
        assertEquals("two.dat", runNext(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent));
        // After loading two.dat, which was never saved, the URL set before is no longer known.
        assertFalse(service.isKnown(url));

        // Destroying the service queues a save under the last loaded name, two.dat, which then
        // exists on disk.
        controller.destroy();
        assertEquals("two.dat", runNext(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent));
        assertTrue(app.getFileStreamPath("two.dat").exists());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is declared, so the client knows when the body ends.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void start(String action, String extra, String value) {
        // Every call reuses start id 1 on the same controller.
        controller.withIntent(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /**
     * Hands the next service the app started to the host, runs its work on this thread and
     * delivers its broadcasts.
     *
     * @return the FILENAME the service was started with
     */
    private <T extends Service> String runNext(Class<T> cls, BiConsumer<T, Intent> work) {
        // getNextStartedService takes the oldest start not yet read, so successive calls consume
        // starts in the order the app made them.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        work.accept(Robolectric.buildService(cls, intent).create().get(), intent);
        // Idling the main looper delivers broadcasts posted during the work so that sent() can see
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getStringExtra(X + "extra.FILENAME");
    }

    /**
     * Idles the main looper until done holds, for work on other threads.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds, idling the main looper each time so
        // posts from other threads run; the assert below fails the test if time runs out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * @return the last broadcast the app sent with this action
     */
    private Intent sent(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Later matches overwrite earlier ones, so the latest broadcast wins; assertNotNull
            // uses the action as its failure message.
            if (action.equals(intent.getAction()))
                found = intent;
        }
        assertNotNull(action, found);
        return found;
    }
}
