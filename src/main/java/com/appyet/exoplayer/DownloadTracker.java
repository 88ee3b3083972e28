/*
 * Mirrors the download manager's records in a map from media URI to Download, so an item's
 * download can be looked up without querying the index. The constructor seeds the map from the
 * stored index, and then a listener keeps it current as downloads change or are removed. Every
 * later read or write locks on the map. download only hands a request to the manager; the map
 * changes when the manager reports back.
 */
package com.appyet.exoplayer;

import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/** The downloads by media URI, kept up to date from the download manager. */
public class DownloadTracker {

    public final DownloadManager downloadManager;
    public final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Try-with-resources closes the cursor. A failure reading the index is only logged,
        // leaving whatever was read so far in the map.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // Locks like the readers do; a changed download replaces the entry for its URI, so
                // the map keeps one Download per URI.
                synchronized (downloads) {
                    downloads.put(download.request.uri, download);
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                synchronized (downloads) {
                    downloads.remove(download.request.uri);
                }
            }
        });
    }

    /** Queues the media; the request id is the feed item id, and the title goes with it as data. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String ext, RenderersFactory renderersFactory) {
        // Only the id, the URI and the title bytes reach the request; a null title sends no data.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(mediaUrl))
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8)).build());
    }

    public Download getDownload(String mediaUrl) {
        // A null URL gives null without touching the map. Otherwise the lookup needs the same
        // string the download was requested with, because Uri equality compares the string.
        if (mediaUrl == null) {
            return null;
        }
        synchronized (downloads) {
            return downloads.get(Uri.parse(mediaUrl));
        }
    }

    public Map<Uri, Download> getDownloads() {
        synchronized (downloads) {
            // Returns a copy taken under the lock, so callers can iterate it while the listener
            // keeps changing the live map.
            return new HashMap<>(downloads);
        }
    }
}
