/*
 * Syncs the stored feeds against a local FeedServer whose free-port base Feeds.serve writes into
 * the Feed table. One test counts downloadAction broadcasts to see each full sync end, then checks
 * the stored items and that a second full fetch adds nothing. The other test syncs module 1 alone.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import feedserver.FeedServer;
import testing.Feeds;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    FeedServer server;
    ApplicationContext appContext;

    @Before
    public void serve() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Feeds.serve(appContext);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aSyncStoresItemsOnceAndAnnouncesItsEnd() {
        AtomicInteger broadcasts = new AtomicInteger();
        // Each downloadAction broadcast counts as one finished full sync.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(appContext.downloadAction));

        Feeds.syncAll(appContext);
        // Feeds.syncAll already waits until no sync is running; this also waits for the end
        // broadcast.
        Wait.until(() -> broadcasts.get() == 1);
        List<FeedItem> items = appContext.database.getAllFeedItems(100, 0);
        // The served feeds hold 9 items in all, stored newest first.
        assertEquals(9, items.size());
        // newest first: the podcast's second episode, then the tips entry of Dec 10
        assertEquals("Episode 2: Offers", items.get(0).getTitle());
        FeedItem drive = appContext.database.searchFeedItems("Infosys", 10, 0).get(0);
        assertEquals(Long.valueOf(11), drive.getFeed().getFeedId());
        // The thumbnail link carries the server's free-port base, so it points at this server.
        assertEquals(server.base + "/img/1.png", drive.getThumbnailLink());

        // fetched again in full (validators dropped): nothing is stored twice
        appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");
        Feeds.syncAll(appContext);
        Wait.until(() -> broadcasts.get() == 2);
        assertEquals(9, appContext.database.getAllFeedItems(100, 0).size());
    }

    @Test
    public void aModuleSyncFetchesOnlyThatModulesFeeds() {
        // Only module 1's feeds are fetched, so all 5 stored items belong to it; here the running
        // sync count is polled instead of broadcasts.
        appContext.syncManager.syncModule(1L, true);
        Wait.until(() -> appContext.getRunningSyncCount() == 0);
        assertEquals(5, appContext.database.getAllFeedItems(100, 0).size());
        assertEquals(5, appContext.database.getFeedItemsByModule(1L, 100, 0).size());
    }
}
