/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file and reporting start, progress, completion, errors and cancellation as local broadcasts
 * that carry the request's own extras. onHandleIntent reads the request extras and calls
 * downloadFile, which holds a Wi-Fi lock while FileHttpClient opens the connection and copies the
 * body through a ProgressReporter. Cancel intents are handled in onStartCommand on the main
 * thread, which sets the shared volatile cancelled flag and the current reporter's flag.
 * currentUri and timestamp describe the request in progress so that a cancel can be matched
 * against it.
 */
package com.mivorio.dev641680.app723642;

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

public class FileDownloader extends IntentService {
    /**
     * Written from the main thread by onStartCommand and onDestroy and read on the worker thread
     * after downloadFile; volatile makes those writes visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of the current request, 0 when the extra is absent, which turns off the age
     * check on cancel requests.
     */
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the latest download, kept in a field so that a cancel or onDestroy can set its
     * flag while the copy runs.
     */
    ProgressReporter progress;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Returns the target file when it was downloaded, or when it already exists and overwrite is
     * false; returns null for a missing uri or path, or after an IOException has been reported as
     * an ERROR broadcast.
     */
    private File downloadFile(final String uri, final String path, final String acceptedMimeTypes, final Collection<String> unacceptedMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (uri == null || path == null) return null;

        File savePath = new File(path);
        // For a directory the name is guessed from the URL, so a URL ending in /report.pdf saved
        // to a directory dl gives dl/report.pdf.
        if (savePath.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            savePath = new File(savePath, fileName);
        }

        // An existing file is reused without any network access and without a DOWNLOADING
        // broadcast; onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && savePath.exists()) return savePath;

        WifiManager.WifiLock wifilock = null;

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifilock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however often it was acquired.
                wifilock.setReferenceCounted(false);
                try {
                    // If acquiring fails with UnsupportedOperationException, the error is logged
                    // and the download goes on without the lock.
                    wifilock.acquire();
                } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            broadcastDownloading(uri, savePath.getAbsolutePath(), originalIntent);

            // The reporter gets its own copy of the request intent, so its PROGRESS broadcasts
            // carry the same extras as the other broadcasts.
            progress = new ProgressReporter(uri, new Intent(originalIntent));
            ProgressReporter reporter = progress;
            if (uri == null) throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = FileHttpClient.openConnection(uri, acceptedMimeTypes, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the unaccepted list becomes a
                // FileNotFoundException, an IOException, so the catch below broadcasts ERROR and
                // null is returned.
                if (unacceptedMimeTypes != null && FileHttpClient.hasUnacceptableContentType(connection, unacceptedMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileHttpClient.download(connection, savePath, reporter);
            }
            return savePath;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
        }
        finally {
            // Runs on success, on an IOException and on an unchecked exception alike, so the lock
            // does not stay held after the method returns.
            if (wifilock != null && wifilock.isHeld()) wifilock.release();
        }

        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The original extras go in first, so the FROM_URI put afterwards replaces any value under
        // the same key.
        if (originalIntent != null && originalIntent.getExtras() != null) broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Flags the running download before the service goes away; reportProgress then returns
        // true to its caller.
        cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();
    }

    @Override protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand and has nothing to download.
        if ("com.mivorio.dev641680.app723642.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset for every request, so a cancel meant for an earlier request does not stop this
        // one.
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev641680.app723642.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.TO_PATH");
        String acceptedMimeTypes = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev641680.app723642.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            // The ERROR broadcast may carry a null FROM_URI when the request has no URI.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptedMimeTypes, unacceptedMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED even if downloadFile returned a path.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result means downloadFile has either already broadcast an error or had nothing to
        // work with.
        if (downloadedFile != null) broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev641680.app723642.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");

                // A cancel request older than the current download is ignored
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev641680.app723642.extra.TIMESTAMP", 0L);
                // A cancel stamped 1000 against a download stamped 1500 is ignored, one stamped
                // 1500 or 2000 is accepted, and a 0 on either side always passes.
                boolean validTs = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);

                // A cancel without FROM_URI stops whatever is running; one with a non-empty URI
                // must equal currentUri and pass the timestamp check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && validTs)) {
                    cancelled = true;
                    if (progress != null) progress.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                }
            }
        }

        // Cancel intents are also passed on to the base class, so that the service stops once
        // its queue is done; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created once per download; its cancelled flag is set from outside and also decides the
     * result of reportProgress.
     */
    final class ProgressReporter implements FileHttpClient.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        boolean cancelled;
        private long totalBytes;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, but never less than 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesCopied) {
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());

                broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev641680.app723642.extra.PROGRESS_BYTES", bytesCopied);
                broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the buffer size and the TOTAL_BYTES extra of later PROGRESS broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
