/*
 * Downloads one requested file at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras. onHandleIntent reads the request and
 * calls downloadFile, which resolves the target file, holds a WiFi lock and streams the body
 * through HttpDownloader with a DownloadProgressListener. The listener broadcasts PROGRESS, and
 * onHandleIntent then sends DOWNLOADED or CANCELLED, while ERROR comes from sendError. Cancel
 * requests are handled in onStartCommand on the main thread: they are checked against the volatile
 * fromUri and timestamp of the current request, then set the cancelled flags on the service and on
 * the active listener.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/*
An IntentService to download a file and report progress through local broadcasts.
Before downloading, the service sends back an intent with the "DOWNLOADING" action.
If the download succeeds, the next intent (of action "DOWNLOADED") will include the path name of the downloaded file (EXTRA_TO_PATH).
If the download fails, the "ERROR" action will be returned with a string describing the error (EXTRA_ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app790958.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app790958.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app790958.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app790958.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app790958.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app790958.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app790958.extra.TOTAL_BYTES";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADED";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app790958.extra.TIMESTAMP";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app790958.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app790958.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app790958.extra.PROGRESS_BYTES";
    /**
     * Set in onCreate, which the service lifecycle runs before any intent is handled, and used by
     * every send method.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, so it is volatile to keep both threads in step.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach through it to stop the
     * running transfer.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when an
     * argument is missing or after an IOException has already been reported as ERROR. An
     * unresolvable file name throws instead.
     */
    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File targetFile = new File(toPath);
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, fileName);
        }
        // With overwrite off, an existing file is returned without a DOWNLOADING broadcast or any
        // network access, and onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && targetFile.exists())
            return targetFile;

        // Lock WiFi
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Without reference counting, the single release in finally frees the lock however
            // many times it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                // If acquiring fails, the error is only logged and the download goes on without
                // the lock.
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        // The finally block releases the lock on every exit from this try, including runtime
        // exceptions that are not caught here.
        try {
            // Send "downloading" broadcast
            final String toPathBackup = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            // These are put after the copied extras, so they replace the request's values;
            // EXTRA_TO_PATH becomes the resolved absolute file path rather than a directory.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathBackup);
            broadcastManager.sendBroadcast(intent);

            // The listener gets a copy of the request intent, so its PROGRESS broadcasts carry the
            // same extras as the other replies.
            progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            // If no connection is returned, nothing is written and targetFile is still returned.
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is raised as FileNotFoundException, an IOException, so
                // the catch below reports it as ERROR.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.downloadToFile(connection, targetFile, progressListener);
            }
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Free WiFi resources
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied only when they exist.
        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the listener reports cancellation at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents do their work in onStartCommand; when they reach this queue they are
        // dropped.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is missing, overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over the result, even when downloadFile returned a file.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else {
            // A null result means the error has already been broadcast, so nothing more is sent.
            if (downloadedFile != null) {
                String fromPathBackup = fromUri;
                String toPathBackup = downloadedFile.getAbsolutePath();

                Intent dlIntent = new Intent();
                dlIntent.setAction(BROADCAST_DOWNLOADED);
                dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    dlIntent.putExtras(intent.getExtras());
                dlIntent.putExtra(EXTRA_FROM_URI, fromPathBackup);
                dlIntent.putExtra(EXTRA_TO_PATH, toPathBackup);
                broadcastManager.sendBroadcast(dlIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side skips the check; otherwise the cancel must
                    // not be older, e.g. a download stamped 1000 ignores a cancel stamped 900 but
                    // accepts 1000.
                    boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A null fromUri cancels whatever is running, regardless of timestamp, while
                    // an empty string matches nothing. Otherwise the URI must equal the current
                    // one and the timestamp check must pass.
                    if ((fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && timestampOk)) {
                        // Cancel the current download
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        sendCancelled(this.fromUri, intent);
                        // Stopping the service also runs onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }

        // The super call still queues the intent, including a cancel, which onHandleIntent then
        // discards.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress for one download and hands the shared cancel flag back to HttpDownloader
     * through the return value of onProgress.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadCallback {
        private long totalBytes;
        private Intent requestIntent;
        private String fromUri;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // For example, 100 MB (104857600 bytes) gives 5242880 bytes, but 10 MB gives 524288,
            // so 2097152 bytes is used; an unknown size of 0 also gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024); // buffer 5% or 2MB, whichever is more
        }

        @Override
        public boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // True means cancelled; once it is set, no more PROGRESS broadcasts are sent.
            return cancelled;
        }
    }
}
