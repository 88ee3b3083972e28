/*
 * Builds the single download manager and its tracker in init and hands them out through getSingle.
 * Downloads are kept through a database provider and a cache folder named downloads under the
 * files directory. They stay there until removed, since the evictor drops nothing. getSingle
 * returns null until init has run, and MediaManager checks for that.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** The app's one download manager, set up when the app starts; downloads go to a cache in the files directory. */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider database = new ExoDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        // Runnable::run executes each task on the thread that submits it rather than on a pool.
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // Downloads start when asked, whatever the network; one that can't reach its server fails
        // and is resumed from the item's menu.
        downloadManager.setRequirements(new Requirements(0));
        // Clears a manager-wide pause so stored downloads carry on after a restart; per-download
        // stop reasons, such as a reader's pause, still hold.
        downloadManager.resumeDownloads();
        // Built last, after the manager is set up, so its seeding reads the index this manager
        // uses.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public static synchronized void init(Context context) {
        // Each call builds a new manager and replaces the old one; the lock only keeps two calls
        // from interleaving.
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
