/*
 * Queues syncs on one background thread, so they never overlap and run in the order asked. Each
 * sync walks the feeds the database picks for a module, or for every module when the id is null.
 * Each feed is parsed, and on success its items are prepared and stored, then the feed's
 * validators are updated. The running counter counts syncs that are queued or in progress.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.parser.feed.AtomParser;
import app.core.parser.feed.FeedParseResult;
import app.core.parser.feed.RdfParser;
import app.core.parser.feed.RssParser;
import app.core.util.ErrorLogger;

/**
 * Fetches the active feeds in the background, one sync after another, and stores their new
 * articles; the end of each sync is announced with the downloadAction broadcast.
 */
public class SyncManager {

    /**
     * Captures the src of the first img tag in any letter case, quoted with single or double
     * quotes; for <p><img src="/img/1.png"/> group 1 is /img/1.png.
     */
    public static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raised before the task is queued and lowered in its finally block, so it stays above zero
     * from the request until the broadcast.
     */
    public final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncAll(boolean manual) {
        // A null module id asks the database for every feed to sync.
        sync(null);
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId);
    }

    public void sync(final Long moduleId) {
        running.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception ends the whole sync, skipping the remaining feeds, and is only
                    // logged.
                    for (Feed feed : appContext.database.getSyncFeeds(moduleId)) {
                        syncFeed(feed);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                } finally {
                    running.decrementAndGet();
                    // Sent even when the sync failed, and only to this app's package, so listeners
                    // can refresh after every sync.
                    appContext.sendBroadcast(new Intent(appContext.downloadAction).setPackage(appContext.getPackageName()));
                }
            }
        });
    }

    /** Tries RSS, then Atom, then RDF; stores the new items of a feed that changed. */
    public void syncFeed(Feed feed) {
        // The parsers are tried in order because each reports Failed on another format. NoChange
        // from any of them stops the chain, and nothing is stored.
        FeedParseResult result = new RssParser(appContext).parse(feed);
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new AtomParser(appContext).parse(feed);
        }
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new RdfParser(appContext).parse(feed);
        }
        if (result.getStatus() == FeedParseResult.Status.Success) {
            for (FeedItem item : feed.getFeedItems()) {
                // Items are linked to the feed and given thumbnails before they are flagged and
                // inserted, so the inserted items carry both.
                prepareFeedItem(feed, item);
            }
            prepareFeedItems(feed.getFeedItems(), true);
            // Validators are saved only on Success and only after the items.
            appContext.database.updateFeedValidators(feed);
        }
    }

    /** Links the item to its feed and takes a thumbnail from its text when it has none. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // A thumbnail the parser already set wins; only an item without one that has text is
        // searched.
        if (item.getThumbnailLink() == null && item.getDescription() != null) {
            Matcher matcher = IMAGE.matcher(item.getDescription());
            if (matcher.find()) {
                item.setThumbnailLink(matcher.group(1));
            }
        }
    }

    /** Marks the items new; with store, keeps those not stored yet. */
    public void prepareFeedItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            // Every item in the list gets New, whatever the database then does with it.
            item.setFlag(FeedItem.FlagEnum.New);
            if (store) {
                appContext.database.insertFeedItem(item);
            }
        }
    }
}
