/*
 * Exercises DatabaseHelper on the application's own database, which already holds modules 1 to 5
 * and their feeds. Before each test, fill() adds 123 items through App.add, and their publication
 * minutes fix their order. Each test changes state through the helper or the shared settings, then
 * reads it back through the helper's queries.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.json.FeedGroupData;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    ApplicationContext appContext;
    DatabaseHelper db;

    @Before
    public void fill() {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = appContext.database;
        // 120 news items (feed 11, module 1), item n published at minute n
        for (int n = 1; n <= 120; n++) {
            // Minute n is n*60000 ms after the epoch, so news 120 is the newest and leads the
            // default order.
            add(11, "news " + n, n, null);
        }
        // Minute 0 makes this the oldest item of module 1: last by default, and first under sort
        // order 1.
        add(12, "tip about salary", 0, null);
        add(21, "episode", 300, "http://localhost/e.mp3");
        add(31, "old paper", 400, null);
    }

    void add(long feedId, String title, int minute, String enclosure) {
        App.add(db, feedId, title, minute, enclosure);
    }

    static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void modulesAndFeedsOfMetadataAreStoredUnderTheirIds() {
        // The list holds Long objects, so the literals must be 1L and not 1, since Long never
        // equals Integer.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), Arrays.asList(db.getModules().stream().map(Module::getModuleId).toArray()));
        assertEquals("FeedGroup", db.getModule(3L).getType());
        assertEquals(Long.valueOf(1), db.getFeeds().get(0).getModuleId());
        // Re-inserting an item that is already stored must return false.
        assertTrue(!db.insertFeedItem(db.getFeedItemsByModule(1L, 1, 0).get(0)));
    }

    @Test
    public void listsPageAndFollowTheSortOrder() {
        List<FeedItem> first = db.getFeedItemsByModule(1L, 50, 0);
        assertEquals(50, first.size());
        assertEquals("news 120", first.get(0).getTitle());
        // Module 1 holds 121 items, so offset 100 leaves news 20 down to news 1, then the tip at
        // index 20.
        List<FeedItem> last = db.getFeedItemsByModule(1L, 50, 100);
        assertEquals(21, last.size());
        assertEquals("tip about salary", last.get(20).getTitle());

        appContext.settings.setSortOrder(1);
        assertEquals("tip about salary", db.getFeedItemsByModule(1L, 50, 0).get(0).getTitle());
        assertEquals("news 1", db.getFeedItemsByModule(1L, 50, 0).get(1).getTitle());
    }

    @Test
    public void hideReadLeavesOutReadItems() {
        List<FeedItem> page = db.getFeedItemsByModule(1L, 3, 0);
        // The null entry checks that markRead passes over nulls; after the next line only news 120
        // stays read.
        db.markRead(Arrays.asList(null, page.get(0), page.get(1)));
        db.updateRead(page.get(1), false);
        appContext.settings.setHideRead(true);
        // Hiding news 120 puts 119 and 118 first, and the all-items count is 123 less that one
        // item, 122.
        assertEquals(Arrays.asList("news 119", "news 118"), titles(db.getFeedItemsByModule(1L, 2, 0)));
        assertEquals(122, db.getAllFeedItems(500, 0).size());
    }

    @Test
    public void deleteHidesItemsUndoRestoresThemAndCleanupRemovesThemForGood() {
        List<FeedItem> page = db.getFeedItemsByModule(1L, 2, 0);
        // Deleted items leave the list but stay in the table with IsDeleted set; false below
        // clears the flag again.
        assertEquals(2, db.deleteFeedItems(page, true));
        assertEquals("news 118", db.getFeedItemsByModule(1L, 1, 0).get(0).getTitle());
        assertTrue(db.reloadFeedItems(page).get(0).getIsDeleted());

        assertEquals(2, db.deleteFeedItems(page, false));
        assertEquals("news 120", db.getFeedItemsByModule(1L, 1, 0).get(0).getTitle());

        // cleanup removes flagged rows for good, so reloading both items finds only news 119.
        db.deleteFeedItem(page.get(0), true);
        db.cleanup();
        assertEquals(1, db.reloadFeedItems(page).size());
    }

    @Test
    public void inactiveModulesAreLeftOutAndCleanedUp() {
        // With module 1 off, the tip of feed 12 goes too; the rest comes newest first, minute 400
        // before 300.
        db.setModuleActive(1L, false);
        assertEquals(0, db.getFeedItemsByModule(1L, 50, 0).size());
        assertEquals(Arrays.asList("old paper", "episode"), titles(db.getAllFeedItems(500, 0)));
        // cleanup while the module is off drops its items, so turning it back on brings none back.
        db.cleanup();
        db.setModuleActive(1L, true);
        assertEquals(0, db.getFeedItemsByModule(1L, 50, 0).size());
    }

    @Test
    public void searchGroupDownloadsAndQueryConditions() {
        // Search matches titles and the description "text of " plus the title that App.add stores.
        assertEquals(Arrays.asList("tip about salary"), titles(db.searchFeedItems("salary", 50, 0)));
        assertEquals(Arrays.asList("old paper"), titles(db.searchFeedItems("text of old", 50, 0)));

        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(12L, 31L);
        // A group lists its feeds' items newest first: old paper (minute 400) before the tip
        // (minute 0).
        assertEquals(Arrays.asList("old paper", "tip about salary"), titles(db.getFeedItemsByFeedGroup(group, 50, 0)));

        FeedItem episode = db.searchFeedItems("episode", 1, 0).get(0);
        // Limit 1 takes whichever news item matches first, so the later checks use its id and
        // title rather than assume news 5.
        FeedItem news = db.searchFeedItems("news 5", 1, 0).get(0);
        assertEquals(Arrays.asList("episode"), titles(db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                Arrays.asList(episode.getFeedItemId(), news.getFeedItemId()), 50, 0)));
        // An empty id list gives no items, not every item that fits the condition.
        assertEquals(0, db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", new ArrayList<Long>(), 50, 0).size());

        Module starred = db.getModule(4L);
        db.updateStar(news.getFeedItemId(), true);
        assertEquals(Arrays.asList(news.getTitle()), titles(appContext.feedCache.queryFeedItems(starred, 50, 0)));
        // The metadata's first module query must select the starred item, since the reload then
        // finds it read.
        db.markReadByQuery(appContext.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertTrue(db.reloadFeedItems(Arrays.asList(news)).get(0).getIsRead());
    }

    @Test
    public void markModuleReadCoversAFeedGroupsFeeds() {
        // The group of module 3 covers feeds 12 and 31, so only their items become read; the
        // episode and all 120 news stay.
        db.markModuleRead(3L);
        appContext.settings.setHideRead(true);
        assertEquals(0, db.searchFeedItems("salary", 50, 0).size());
        assertEquals(0, db.searchFeedItems("old paper", 50, 0).size());
        assertEquals(1, db.searchFeedItems("episode", 50, 0).size());
        assertEquals(120, db.searchFeedItems("news", 500, 0).size());
    }
}
