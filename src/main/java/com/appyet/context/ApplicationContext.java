/*
 * The process-wide Application subclass that builds every shared manager once, in onCreate, and
 * keeps them in public fields the screens read through a cast of getApplicationContext(). The
 * order of creation matters: metadata is loaded first, because the theme, settings and database
 * read it, and the database's first-open table filling walks its modules and feeds. It also holds
 * small pieces of shared UI state, the broadcast action name, and a startActivity override that
 * lets non-activity callers launch screens.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.data.DatabaseHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.FeedCache;
import com.appyet.manager.MediaManager;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.analytics.Tracker;
import app.core.state.ForumState;
import app.core.state.ViewState;
import app.service.ForumService;

/** The application: creates the managers that the screens reach through it. */
public class ApplicationContext extends Application {

    /**
     * Filled once in onCreate and read by every screen; all fields are null before onCreate has
     * run.
     */
    public Metadata metadata;
    public ThemeManager themeManager;
    public ForumService forumManager;
    public SettingsManager settings;
    public DatabaseHelper database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public Tracker tracker;
    public ViewState viewState;
    public ForumState forumState;
    /** Ad-free is a purchase; without the billing service it stays false. */
    public boolean isAdFree;
    /**
     * One pool for all RecyclerViews, so lists with the same view types can reuse each other's row
     * views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** The item the player plays, and its state; no player is built, so none plays. */
    public Long playingFeedItemId;
    /**
     * Plays no part here until something writes it; it stays at 0.
     */
    public int playState;
    /** The broadcast that ends a sync or a download; the lists reload on it. */
    public String downloadAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java decoders only: the native image libraries are not loaded.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true).build());
        // Must come first: the theme, settings and database below read metadata, and the
        // database's onCreate reads its modules and feeds when the file is first opened.
        metadata = Metadata.load(this);
        themeManager = new ThemeManager(metadata);
        forumManager = new ForumService(this);
        // Settings are created before any list query, because listFeedItems reads the hide-read
        // and sort settings.
        settings = new SettingsManager(this, metadata.MetadataSetting);
        database = new DatabaseHelper(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        // Prefixed with the package name, so the action belongs to this app alone.
        downloadAction = getPackageName() + ".action.DOWNLOAD";
        mediaManager = new MediaManager();
        ExoDownLoadManger.init(this);
        tracker = new Tracker();
        viewState = new ViewState();
        forumState = new ForumState();
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getRunningSyncCount() {
        // Reads the running-sync counter kept by SyncManager; 0 when no sync is running.
        return syncManager.running.get();
    }

    /** The screens start activities through the application, which needs a new task for them. */
    @Override
    public void startActivity(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context; adding it here covers every caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
