/*
 * Downloads one file per queued intent on the IntentService's single worker thread. Each step is
 * reported as a broadcast whose action is BROADCAST plus a step name, always with FROM_URI.
 * onStartCommand runs on the main thread and sets cancelledUri, which copy polls on the worker
 * thread between chunks; that volatile field is the only state the two threads share. A file
 * already at TO_PATH is not fetched again unless OVERWRITE is set, and it is reported as
 * DOWNLOADED at once.
 */
package com.ixvelin.aghanimachhor1;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL for FROM_URI is taken at once in onStartCommand and stops the
 * running download of that URL.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor1.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixvelin.aghanimachhor1.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.ixvelin.aghanimachhor1.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixvelin.aghanimachhor1.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.ixvelin.aghanimachhor1.extra.AUTOPLAY";

    /**
     * URL whose download is to stop, or null
     */
    private volatile String cancelledUri;

    /**
     * Creates the service.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is marked here, on the main thread, while onHandleIntent may be busy with the
        // download it stops; the queued CANCEL intent itself is then skipped by onHandleIntent.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent was already acted on in onStartCommand; here it only takes its turn in
        // the queue.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File file = new File(toPath);
        // Cleared before each request, so a cancel left over from an earlier URL cannot match; a
        // cancel only ever matches the exact same URL string.
        cancelledUri = null;
        // Without OVERWRITE, an existing file skips the whole fetch and falls through to
        // DOWNLOADED.
        if (intent.getBooleanExtra("com.ixvelin.aghanimachhor1.extra.OVERWRITE", false) || !file.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.ixvelin.aghanimachhor1.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For example, a 404 response gives the message HTTP 404 Not Found, and
                    // nothing is written to the file.
                    broadcastError(fromUri, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }
                final String contentType = connection.getContentType();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixvelin.aghanimachhor1.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' parameters is compared, so audio/mpeg;
                // charset=x is checked as audio/mpeg. A missing header or a missing list lets the
                // download go on.
                if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                    broadcastError(fromUri, "Unacceptable content type " + contentType);
                    return;
                }
                final Intent downloading = broadcast("DOWNLOADING", fromUri);
                downloading.putExtra(EXTRA_TO_PATH, toPath);
                sendBroadcast(downloading);
                // copy returns false on a cancel; the partial file is then deleted and CANCELLED
                // is sent instead of DOWNLOADED.
                if (!copy(connection.getInputStream(), file, fromUri)) {
                    file.delete();
                    sendBroadcast(broadcast("CANCELLED", fromUri));
                    return;
                }
            } catch (IOException e) {
                // toString gives the exception's class name and message; whatever part of the file
                // was already written stays at TO_PATH.
                broadcastError(fromUri, e.toString());
                return;
            } finally {
                // Runs on every return path, including the early error returns.
                if (connection != null)
                    connection.disconnect();
            }
        }
        final Intent downloaded = broadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        // AUTOPLAY is passed through unchanged from the request.
        downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(downloaded);
    }

    /**
     * Writes the stream to the file until it ends or a cancel for uri comes.
     *
     * @return false when cancelled
     */
    private boolean copy(InputStream in, File file, String uri) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The check comes after a read and before its write, so the chunk read when the
                // cancel is seen is dropped.
                if (uri.equals(cancelledUri))
                    return false;
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            // Both streams are closed here, so the caller does not close the connection's input
            // stream.
            out.close();
            in.close();
        }
    }

    private Intent broadcast(String name, String fromUri) {
        final Intent localIntent = new Intent(BROADCAST + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        return localIntent;
    }

    private void broadcastError(String fromUri, String message) {
        final Intent localIntent = broadcast("ERROR", fromUri);
        localIntent.putExtra("com.ixvelin.aghanimachhor1.extra.ERROR_MESSAGE", message);
        sendBroadcast(localIntent);
    }
}
