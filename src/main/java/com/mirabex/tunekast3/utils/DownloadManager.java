/*
 * State is a lazily restored DownloadMaster plus activeIds, and every read or change of either
 * happens under the instance lock. Network and disk transfer run outside the lock on one worker
 * thread. addItem and resume queue work through startDownload, which adds the id to activeIds. For
 * each chunk, download checks under the lock that the same item object is still listed and active,
 * so a removeItem during a transfer stops it at the next chunk. The counters are saved to
 * persistence at each percent step, which lets a later resume continue the file.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads episode audio files, one at a time on a background thread, into the "downloads"
 * folder of the app's external files (internal files when there is no external storage). The
 * item list is kept in persistence storage as a DownloadMaster, so it survives restarts; a
 * download cut off by a restart continues from where it stopped on the next resume.
 * Every change is announced by an ACTION_DATA_CHANGED broadcast ("type" = add, remove, progress,
 * update, complete or error, "id" = episode id, "data" = percent / bytes / message) that
 * DownloadServiceAccessor receives. While paused (no screen shown) progress broadcasts are held
 * back; the transfer itself goes on.
 */
@Singleton
public class DownloadManager {

    public static final String ACTION_DATA_CHANGED = "com.mirabex.WDTKAM.actionDownloadServiceDataChanged";

    /**
     * Error codes carried in the "errorCode" extra of an error broadcast.
     */
    public static final int ERROR_NO_AUDIO_URL = 1;
    public static final int ERROR_NO_STORAGE = 2;
    public static final int ERROR_DOWNLOAD_FAILED = 3;

    private static final String DOWNLOADS_DIR = "downloads";
    /**
     * Timeouts in ms: 25 s to connect and 40 s between reads. A stalled read throws
     * SocketTimeoutException, an IOException, which fails the item.
     */
    private static final int CONNECTION_TIMEOUT = 25 * 1000;
    private static final int READ_TIMEOUT = 40 * 1000;
    /**
     * Matches 1 to 5 letters or digits after the last dot at the end of the path: "/a/show.MP3"
     * gives "MP3", "/a/file.tar.gz" gives "gz", and "/a/audio" gives nothing.
     */
    private static final Pattern EXTENSION_PATTERN = Pattern.compile("\\.([A-Za-z0-9]{1,5})$");

    @Inject
    private StorageDAO storageDAO;

    private final Context context;

    /**
     * Null until getMaster first runs; it is read and changed only under the instance lock.
     */
    private DownloadMaster master;

    /**
     * Ids queued or downloading; an id leaves the set when its download ends or it is removed.
     */
    private final Set<String> activeIds = new HashSet<String>();

    /**
     * One worker thread, so downloads run one after another in the order startDownload queued
     * them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * volatile because pause and resume run on other threads while sendUpdate reads it on the
     * worker thread.
     */
    private volatile boolean paused = false;

    @Inject
    public DownloadManager(Context context) {
        // The application context is kept so that the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A copy of the item, or null when no item has this episode id.
     */
    public synchronized DownloadItem getOne(String id, int requestId) {
        LogFactory.get().i(DownloadManager.class, "getOne(" + requestId + "): " + id);
        DownloadItem item = getMaster().getItemById(id);
        // Returning a new object keeps the live item, which the worker updates, out of callers'
        // hands.
        return item == null ? null : new DownloadItem(item);
    }

    /**
     * Copies of all items, in the order they were added.
     */
    public synchronized List<DownloadItem> getAll(int requestId) {
        LogFactory.get().i(DownloadManager.class, "getAll(" + requestId + ")");
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        for (DownloadItem item : getMaster().getItems()) {
            result.add(new DownloadItem(item));
        }
        return result;
    }

    /**
     * Forgets the item, stops its download and deletes its file.
     */
    public void removeItem(String id, int requestId) {
        LogFactory.get().i(DownloadManager.class, "removeItem(" + requestId + "): " + id);
        DownloadItem removed;
        // Dropping the item from the list and from activeIds under the lock makes the worker's
        // next isCurrent check fail, so it stops before writing more. The file is deleted after
        // the lock is released.
        synchronized (this) {
            removed = getMaster().removeItemWithId(id);
            activeIds.remove(id);
            if (removed != null) {
                saveMaster();
            }
        }
        if (removed != null) {
            if (!TextUtils.isEmpty(removed.getFilePath())) {
                File file = new File(removed.getFilePath());
                // A failed delete is only logged; the item is already gone from the list.
                if (file.exists() && !file.delete()) {
                    LogFactory.get().w(DownloadManager.class, "can't delete " + file);
                }
            }
            sendChange("remove", id);
        } else {
            LogFactory.get().w(DownloadManager.class, "removeItem: no item " + id);
        }
    }

    /**
     * Stores the item and starts downloading its episode's audio. An episode already in the list
     * is not added twice.
     */
    public void addItem(DownloadItem item, int requestId) {
        String id = item.getId();
        LogFactory.get().i(DownloadManager.class, "addItem(" + requestId + "): " + id);
        // An item without an id could never be found again by getItemById, so it is rejected.
        if (TextUtils.isEmpty(id)) {
            LogFactory.get().e(DownloadManager.class, "addItem: item has no episode id");
            return;
        }
        // A copy is stored, so later changes the caller makes to item do not reach the list.
        DownloadItem stored = new DownloadItem(item);
        synchronized (this) {
            if (getMaster().getItemById(id) != null) {
                LogFactory.get().w(DownloadManager.class, "addItem: already in downloads " + id);
                return;
            }
            // The progress fields are reset whatever the caller passed, so a new item always
            // starts from byte 0 with no file.
            stored.setDownloadComplete(false);
            stored.setHasDownloadErrors(false);
            stored.setDownloadedBytes(0);
            stored.setTotalBytes(0);
            stored.setFilePath(null);
            getMaster().getItems().add(stored);
            saveMaster();
        }
        // The add broadcast goes out before the download is queued, so receivers see the item
        // before any progress for it.
        sendChange("add", id);
        startDownload(id);
    }

    /**
     * Holds back progress broadcasts until resume.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Reports the progress of unfinished downloads again and restarts those that are not running
     * (cut off by a restart of the app).
     */
    public void resume() {
        paused = false;
        List<String> toRestart = new ArrayList<String>();
        List<DownloadItem> running = new ArrayList<DownloadItem>();
        synchronized (this) {
            for (DownloadItem item : getMaster().getItems()) {
                // Finished and failed items are skipped, so a failed download is not retried here.
                if (!item.isDownloadComplete() && !item.hasDownloadErrors() && item.getId() != null) {
                    // Ids still in activeIds are queued or running on the worker and only need
                    // their progress sent again; the rest were cut off.
                    if (activeIds.contains(item.getId())) {
                        running.add(new DownloadItem(item));
                    } else {
                        toRestart.add(item.getId());
                    }
                }
            }
        }
        // Broadcasts and queueing happen outside the lock, using the copies and ids taken under
        // it.
        for (DownloadItem item : running) {
            sendUpdate(item.getId(), item.getDownloadedBytes(), item.getTotalBytes());
        }
        // After a restart activeIds is empty, so every unfinished item without errors is queued
        // again.
        for (String id : toRestart) {
            startDownload(id);
        }
    }

    /**
     * Restores the list from persistence once, and a missing backup gives an empty DownloadMaster.
     * Every caller holds the lock.
     */
    private DownloadMaster getMaster() {
        if (master == null) {
            master = storageDAO.restoreDataFromPersistence(DownloadMaster.class);
            if (master == null) {
                master = new DownloadMaster();
            }
        }
        return master;
    }

    private void saveMaster() {
        storageDAO.backupDataToPersistence(getMaster());
    }

    private synchronized void startDownload(final String id) {
        // activeIds.add returns false for an id that is already queued or running, so the same
        // item is never queued twice.
        if (activeIds.add(id)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(id);
                }
            });
        }
    }

    private synchronized boolean isActive(String id) {
        return activeIds.contains(id);
    }

    private synchronized boolean isCurrent(String id, DownloadItem current) {
        // Compares by identity. If the item was removed and added again, the new object differs,
        // so the old transfer stops instead of writing into the new item.
        return activeIds.contains(id) && getMaster().getItemById(id) == current;
    }

    /**
     * Runs on the worker thread. It reads what it needs under the lock, transfers outside it, and
     * takes the lock again for each progress save and for the final state. Whenever the item was
     * removed or replaced meanwhile, it gives up without a broadcast.
     */
    private void download(String id) {
        String audioUrl;
        File file;
        long startFrom;
        DownloadItem current;
        synchronized (this) {
            DownloadItem item = getMaster().getItemById(id);
            // The id may have been removed between queueing and running; it leaves activeIds
            // either way.
            if (item == null || !activeIds.contains(id)) {
                activeIds.remove(id);
                return;
            }
            current = item;
            audioUrl = item.getEpisode() == null ? null : item.getEpisode().getAudioUrl();
            if (TextUtils.isEmpty(audioUrl)) {
                failDownload(item, ERROR_NO_AUDIO_URL, "episode has no audio url");
                return;
            }
            File dir = getDownloadsDirectory();
            if (dir == null) {
                failDownload(item, ERROR_NO_STORAGE, "no storage for downloads");
                return;
            }
            // The path is chosen once and saved, so a resumed download writes to the same file.
            if (TextUtils.isEmpty(item.getFilePath())) {
                item.setFilePath(new File(dir, createFileName(id, audioUrl)).getAbsolutePath());
                saveMaster();
            }
            // For example, 500000 bytes counted and a 500000-byte file resume at 500000, while a
            // missing or 480000-byte file restarts at 0.
            file = new File(item.getFilePath());
            // continue a cut-off download only when the file holds exactly what was counted
            startFrom = file.exists() && file.length() == item.getDownloadedBytes() ? item.getDownloadedBytes() : 0;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(audioUrl).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (startFrom > 0) {
                // Asks for the rest of the file; for example, "bytes=500000-" requests everything
                // from byte 500000 to the end.
                connection.setRequestProperty("Range", "bytes=" + startFrom + "-");
            }
            int responseCode = connection.getResponseCode();
            // Any answer other than 200 or 206 goes to the IOException handler and fails the item.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + responseCode + " for " + audioUrl);
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file again
                startFrom = 0;
            }
            long contentLength = connection.getContentLength();
            // The content length covers only the part sent, so startFrom is added: 500000 +
            // 1500000 = 2000000. An unknown length (-1) gives 0, meaning the size is unknown.
            long totalBytes = contentLength >= 0 ? startFrom + contentLength : 0;

            long downloadedBytes = startFrom;
            // When the size is unknown, percent stays -1 as well, so no progress is saved or sent
            // until the download finishes.
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            // Appends only when resuming; otherwise the file is truncated, because a 200 answer
            // has already reset startFrom to 0.
            FileOutputStream out = new FileOutputStream(file, startFrom > 0);
            try {
                byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each write, so the file of a removed item is not written any
                    // further.
                    if (!isCurrent(id, current)) {
                        LogFactory.get().i(DownloadManager.class, "download removed: " + id);
                        return;
                    }
                    out.write(buffer, 0, read);
                    downloadedBytes += read;

                    // 1000000 of 2000000 bytes gives 50. A save and broadcast happen only when
                    // this integer changes, about 101 times at most per download.
                    int percent = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // Flushed before the counters are saved, so the file length matches the
                        // stored count that a resume compares against.
                        out.flush();
                        synchronized (this) {
                            // isCurrent and storeProgress are synchronized too; Java locks are
                            // reentrant, so calling them here while holding the lock is allowed.
                            if (!isCurrent(id, current) || !storeProgress(id, downloadedBytes, totalBytes)) {
                                return;
                            }
                        }
                        sendUpdate(id, downloadedBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            synchronized (this) {
                DownloadItem item = getMaster().getItemById(id);
                // Checks again that the item was not removed or replaced while the streams were
                // closing.
                if (item == null || item != current || !activeIds.contains(id)) {
                    return;
                }
                item.setDownloadedBytes(downloadedBytes);
                // The total is set to what was actually written, which also fills it in when the
                // size was unknown.
                item.setTotalBytes(downloadedBytes);
                item.setDownloadComplete(true);
                // The MD5 is read back from the finished file after both streams are closed.
                item.setFileMd5(FileStorage.byteArrayToHexString(md5Of(file)));
                // Leaving activeIds ends the download, and resume skips the item from now on
                // because it is complete.
                activeIds.remove(id);
                saveMaster();
            }
            LogFactory.get().i(DownloadManager.class, "download complete: " + id + ", " + downloadedBytes + " bytes");
            sendChange("complete", id);
        } catch (IOException e) {
            // Covers connection, HTTP status, read timeout and file errors. The item is marked
            // failed only if it is still the same listed, active item.
            LogFactory.get().e(DownloadManager.class, "download failed: " + id, e);
            synchronized (this) {
                DownloadItem item = getMaster().getItemById(id);
                if (item != null && item == current && activeIds.contains(id)) {
                    failDownload(item, ERROR_DOWNLOAD_FAILED, e.getMessage());
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves the counters; false when the item was removed meanwhile.
     */
    private synchronized boolean storeProgress(String id, long downloadedBytes, long totalBytes) {
        // Each call writes the whole DownloadMaster to persistence, which is why download calls
        // this only when the percent changes.
        DownloadItem item = getMaster().getItemById(id);
        if (item == null || !activeIds.contains(id)) {
            return false;
        }
        item.setDownloadedBytes(downloadedBytes);
        item.setTotalBytes(totalBytes);
        saveMaster();
        return true;
    }

    /**
     * Called holding the lock.
     */
    private void failDownload(DownloadItem item, int errorCode, String message) {
        // Marks the item failed, so resume will not restart it, and frees its id.
        item.setHasDownloadErrors(true);
        activeIds.remove(item.getId());
        saveMaster();
        // Error broadcasts do not go through sendUpdate, so they are sent even while paused.
        Intent intent = createIntent("error", item.getId());
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("data", message);
        intent.putExtra("additional", item.getId());
        context.sendBroadcast(intent);
    }

    private File getDownloadsDirectory() {
        // Prefers external storage and falls back to internal files when it is unavailable or the
        // folder cannot be created. Null means neither worked, which fails the item with
        // ERROR_NO_STORAGE.
        File dir = FileStorage.getDirectoryForType(DOWNLOADS_DIR, context, FileStorage.TYPE_EXTERNAL);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = FileStorage.getDirectoryForType(DOWNLOADS_DIR, context, FileStorage.TYPE_FILES);
            if (dir != null && !(dir.isDirectory() || dir.mkdirs())) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * SHA-1 of the episode id plus the extension of the url's path, e.g. "3f2a...c1.mp3".
     */
    private static String createFileName(String id, String audioUrl) {
        // Hashing the id gives the same name for the same episode every time.
        String name = FileStorage.getSHA_1(id);
        // Only the path is matched, so a query such as "?v=1.2" after it cannot produce a false
        // extension.
        String path = Uri.parse(audioUrl).getPath();
        if (path != null) {
            Matcher matcher = EXTENSION_PATTERN.matcher(path);
            if (matcher.find()) {
                // Locale.US keeps the result independent of the device language; "MP3" becomes
                // "mp3".
                name += "." + matcher.group(1).toLowerCase(Locale.US);
            }
        }
        return name;
    }

    private static byte[] md5Of(File file) {
        try {
            // Any failure, including a missing MD5 algorithm or an unreadable file, is logged and
            // gives null.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            return md5.digest();
        } catch (Exception e) {
            LogFactory.get().e(DownloadManager.class, "can't get md5 of " + file, e);
            return null;
        }
    }

    /**
     * "update" with the bytes written and, when the size is known, "progress" in percent.
     */
    private void sendUpdate(String id, long downloadedBytes, long totalBytes) {
        // Skipped while paused; resume sends the current counters again for running items.
        if (paused) {
            return;
        }
        Intent update = createIntent("update", id);
        // The byte count is cast to int for the extra, so counts above Integer.MAX_VALUE do not
        // fit.
        update.putExtra("data", (int) downloadedBytes);
        context.sendBroadcast(update);
        if (totalBytes > 0 && downloadedBytes > 0) {
            Intent progress = createIntent("progress", id);
            // The percent is a float: 500000 * 100f / 2000000 = 25.0.
            progress.putExtra("data", downloadedBytes * 100f / totalBytes);
            context.sendBroadcast(progress);
        }
    }

    private void sendChange(String type, String id) {
        context.sendBroadcast(createIntent(type, id));
    }

    private Intent createIntent(String type, String id) {
        Intent intent = new Intent(ACTION_DATA_CHANGED);
        // setPackage limits delivery of the broadcast to this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        return intent;
    }
}
