/*
 * Robolectric tests that drive the main activity's article list against a local feed server whose
 * feeds are synced into the database before every test. Each test opens a list through the App
 * helpers and acts through menus, long-press item sheets, dialogs, the drawer or scrolling. It
 * then polls with Wait.until until background loads land, and checks titles, stored rows or views.
 * The helpers below read the adapter's items, reload stored copies from the database, and bind
 * rows by scrolling the RecyclerView. The server started in the setup must be stopped after each
 * test.
 */
package app.feed.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.placement.papers.hub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;
import testing.App;
import testing.Feeds;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {

    /**
     * Titles of module 1's list in its default order. Tests compare against it after reloads, undo
     * and refresh, and the sort test expects exactly its reverse.
     */
    static final List<String> NEWS = Arrays.asList("Group discussion basics", "Resume workshop", "Mock test results",
            "Infosys drive on Monday", "Answering the salary question");

    FeedServer server;
    ApplicationContext appContext;
    MainActivity activity;

    /**
     * Order matters: the server must answer before the sync, and the sync must finish before the
     * activity starts, so home, drawer and lists find stored articles.
     */
    @Before
    public void startWithSyncedFeeds() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Feeds.serve(appContext);
        Feeds.syncAll(appContext);
        activity = App.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Linear scan of the adapter's items that skips null entries, which are the header and
     * placeholder slots. Returns null when no title matches, and callers then fail on the next
     * dereference.
     */
    FeedItem item(FeedArticleListFragment fragment, String title) {
        for (FeedItem item : fragment.adapter.getItems()) {
            if (item != null && item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reloads the row from the database, so assertions see the persisted flags rather than the
     * copy the adapter holds.
     */
    FeedItem stored(FeedItem item) {
        return appContext.database.reloadFeedItems(Arrays.asList(item)).get(0);
    }

    /** Long-presses the article's row and taps the sheet's entry. */
    void itemMenu(FeedArticleListFragment fragment, String title, int entry) {
        row(fragment, title).performLongClick();
        App.click(App.latestDialog(), entry);
    }

    /**
     * A row's view exists only once it is bound. The list is scrolled to the position and the main
     * looper idled so layout runs before the view holder is looked up.
     */
    View row(FeedArticleListFragment fragment, String title) {
        int position = fragment.adapter.getItems().indexOf(item(fragment, title));
        fragment.recyclerView.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    void chooseInDialog(int position) {
        // The position also indexes the ListView's children, so this only reaches rows that are
        // already laid out, which short dialog lists are.
        ListView list = ((AlertDialog) App.latestDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns an empty list while the drawer has no adapter, so Wait.until can poll for the
     * expected size.
     */
    List<String> drawerEntries() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        List<String> entries = new java.util.ArrayList<>();
        for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++) {
            entries.add(drawer.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /**
     * The menu is invalidated and the looper idled so the menu is prepared again for the current
     * fragment; otherwise the visibility left by the previous list would be read.
     */
    static boolean layoutOffered(MainActivity activity) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return activity.toolbar.getMenu().findItem(R.id.menu_layout).isVisible();
    }

    void clickUndo() {
        // Needs a snackbar on screen, found by the Material library's id for its action button.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void theHomeHasATabPerModuleAndTheListsOfAModuleAllAndSearch() {
        ShadowLooper.idleMainLooper();
        Wait.until(() -> activity.currentFragment instanceof FeedArticleListFragment
                && App.titles((FeedArticleListFragment) activity.currentFragment).equals(NEWS));
        // The home pager has ten tabs; the check after returning from a list proves the tabs are
        // rebuilt once rather than added again.
        assertEquals(10, ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabCount());
        // back to the home from a list: its tabs are made anew, once each
        activity.onDrawerItemClick(1);
        App.loaded(activity);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        testing.Forum.page(activity, 0);
        assertEquals(10, ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabCount());

        // Module 1 opens with the same titles as the home tab, and the All list (no type, no id)
        // holds nine articles.
        assertEquals(NEWS, App.titles(App.open(activity, "Feed", 1L)));
        FeedArticleListFragment all = App.open(activity, null, null);
        assertEquals(9, App.titles(all).size());

        // A submitted query opens a new search list fragment, which App.loaded waits for; only the
        // two titles containing "paper" come back.
        all.onQueryTextSubmit("paper");
        FeedArticleListFragment search = App.loaded(activity);
        assertEquals(Arrays.asList("2020 question paper", "2019 question paper"), App.titles(search));
    }

    @Test
    public void theDrawerCountsUnreadArticlesAndOpensItsChoice() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Eight fixed entries, with unread counts in brackets for each module and for Starred.
        Wait.until(() -> drawerEntries().size() == 8);
        assertEquals(Arrays.asList("Home", "All articles", "News (5)", "Podcasts (2)", "Digest (4)", "Starred (0)", "Forum", "Downloads"), drawerEntries());

        // Position 3 is "Podcasts (2)", which opens its two episodes. Position 6, "Forum", opens
        // no list: it moves the home pager to tab 4.
        drawer.performItemClick(null, 3, 3);
        assertEquals(Arrays.asList("Episode 2: Offers", "Episode 1: The first round"), App.titles(App.loaded(activity)));
        drawer.performItemClick(null, 6, 6);
        ShadowLooper.idleMainLooper();
        Wait.until(() -> ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.home_tab_pager)).getCurrentItem() == 4);
    }

    @Test
    public void theDownloadsListHoldsTheDownloadedEpisodes() {
        FeedArticleListFragment media = App.open(activity, "Media", 2L);
        FeedItem episode = item(media, "Episode 1: The first round");
        // The download runs through the tracker, so the test waits on its STATE_COMPLETED for the
        // episode's media URL before opening the Download list.
        itemMenu(media, episode.getTitle(), R.id.menu_media_download);
        Wait.until(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(episode.getMediaUrl()) != null
                && ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);

        assertEquals(Arrays.asList(episode.getTitle()), App.titles(App.open(activity, "Download", null)));

        // an enclosure of another type downloads too, its row showing the state
        App.add(appContext.database, 21, "Slides", 1, server.base + "/media2.mp3");
        FeedArticleListFragment withSlides = App.open(activity, "Media", 2L);
        itemMenu(withSlides, "Slides", R.id.menu_media_download);
        Wait.until(() -> state(item(withSlides, "Slides")) == Download.STATE_COMPLETED);
        // The row's download text is refreshed on a one-second tick, so the looper is advanced a
        // second before it is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Downloaded", rowDownloadText(withSlides, item(withSlides, "Slides")));
    }

    @Test
    public void aFeedUrlOpensInAPreview() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.base + "/atom.xml"));
        // The intent with the Atom MIME type must resolve to MainActivity, so the manifest routes
        // feed links to it.
        assertEquals(MainActivity.class.getName(), appContext.getPackageManager()
                .resolveActivity(new Intent(view).setDataAndType(view.getData(), "application/atom+xml"), 0).activityInfo.name);
        org.robolectric.android.controller.ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity viewer = running.get();
        FeedArticleListFragment preview = App.loaded(viewer);
        assertEquals(Arrays.asList("Answering the salary question", "Group discussion basics"), App.titles(preview));
        // Position 1 because position 0 is the header. Preview articles carry feed item id 0
        // instead of an id from the database.
        assertEquals(Long.valueOf(0), preview.adapter.getItem(1).getFeedItemId());
        // Without EXTRA_TITLE the bar shows the URL itself, and a preview has no module, so no
        // layout choice is offered.
        assertEquals(server.base + "/atom.xml", viewer.getSupportActionBar().getTitle());
        assertFalse(layoutOffered(viewer));

        // a second URL reaches the running activity, with a title: its preview replaces the first
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.base + "/rss.xml")).putExtra(Intent.EXTRA_TITLE, "Campus"));
        // Titles and bar title are joined into one string, so a single assertion reports both the
        // replaced list and the "Campus" title.
        assertEquals(Arrays.asList("Infosys drive on Monday", "Mock test results", "Resume workshop") + " Campus", App.titles(App.loaded(viewer)) + " " + viewer.getSupportActionBar().getTitle());
        // a page that is not a feed shows the empty view
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.base + "/page.html")));
        assertEquals(View.VISIBLE, App.loaded(viewer).emptyView.getVisibility());
    }

    @Test
    public void everyLayoutNameTakesItsRowsAndColumns() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        // Each row holds the layout name, the item layout resource the adapter must use, and the
        // grid's span count. Unknown names such as "OTHER" fall back to the last layout.
        Object[][] layouts = {{"GRID", R.layout.feeditem_grid_item_classic_simple, 3}, {"GRID_COMPACT", R.layout.feeditem_grid_item_classic_simple_compact, 3},
                {"TILE", R.layout.feeditem_tile_item_classic_simple, 2}, {"LIST", R.layout.feeditem_list_item_classic_rich, 1},
                {"LIST_RICH", R.layout.feeditem_list_item_classic_rich_ex, 1}, {"CARD_MAGAZINE", R.layout.feeditem_list_item_classic_mg_card_light, 1},
                {"CARD_MAGAZINE_X2", R.layout.feeditem_list_item_classic_mg_card_light, 2}, {"CARD_MAGAZINE_X3", R.layout.feeditem_list_item_classic_mg_card_x3_light, 3},
                {"CARD_MAGAZINE_FLAT", R.layout.feeditem_list_item_classic_mg_card_flat_light, 1}, {"CARD_MAGAZINE_FLAT_X2", R.layout.feeditem_list_item_classic_mg_card_flat_light, 2},
                {"CARD_MAGAZINE_FLAT_X3", R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, 3}, {"CARD_FLAT", R.layout.feeditem_list_item_classic_nice_flat_stroke, 1},
                {"OTHER", R.layout.feeditem_list_item_classic_nice, 1}};
        // Every switch reuses the same fragment. The titles must stay NEWS, so only the layout
        // changes and the data does not.
        for (Object[] layout : layouts) {
            fragment.onLayoutChanged((String) layout[0]);
            ShadowLooper.idleMainLooper();
            assertEquals((String) layout[0], layout[1], fragment.adapter.itemLayout);
            GridLayoutManager manager = (GridLayoutManager) fragment.recyclerView.getLayoutManager();
            assertEquals((String) layout[0], layout[2], manager.getSpanCount());
            // header and placeholders span the row, articles one column
            assertEquals(layout[2], manager.getSpanSizeLookup().getSpanSize(0));
            assertEquals(1, manager.getSpanSizeLookup().getSpanSize(fragment.adapter.getItems().indexOf(item(fragment, NEWS.get(0)))));
            assertEquals(NEWS, App.titles(fragment));
        }
    }

    @Test
    public void placeholdersFollowTheLayoutUnlessAdFree() {
        for (int n = 1; n <= 30; n++) {
            App.add(appContext.database, 11, "item " + n, n, null);
        }
        // Leaves only rows whose Guid starts with "11/", so the list holds the thirty added
        // articles and nothing else.
        appContext.database.getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE Guid NOT LIKE '11/%'");
        FeedArticleListFragment list = App.open(activity, "Feed", 1L);
        // header, then after the first article and every ten after it
        assertEquals(Arrays.asList(0, 2, 13, 24), nulls(list));
        // A placeholder slot reports view type 0.
        assertEquals(0, list.adapter.getItemViewType(2));

        appContext.database.updateModuleLayout(1L, "GRID");
        FeedArticleListFragment grid = App.open(activity, "Feed", 1L);
        // after the first row of three, then every five rows
        assertEquals(Arrays.asList(0, 4, 20), nulls(grid));

        // With the ad-free flag set, only the header slot stays null.
        appContext.isAdFree = true;
        assertEquals(Arrays.asList(0), nulls(App.open(activity, "Feed", 1L)));
    }

    /**
     * Adapter positions whose item is null, meaning the header and the placeholders.
     */
    static List<Integer> nulls(FeedArticleListFragment fragment) {
        List<Integer> positions = new java.util.ArrayList<>();
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            if (fragment.adapter.getItem(i) == null) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Test
    public void scrollingToTheEndPagesByFifty() {
        // 120 added plus the 5 existing articles gives 125, more than two pages of fifty.
        for (int n = 1; n <= 120; n++) {
            App.add(appContext.database, 11, "item " + n, n, null);
        }
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        assertEquals(50, App.titles(fragment).size());
        // a new layout keeps the paging where it was
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        chooseInDialog(0);
        for (int page = 1; page <= 2; page++) {
            fragment.recyclerView.scrollBy(0, 1000000);
            // Page 1 expects min(100, 125) = 100 titles and page 2 expects min(150, 125) = 125.
            // The third scroll then finds no more and sets reachedEnd.
            int expected = Math.min(50 * (page + 1), 125);
            Wait.until(() -> App.titles(fragment).size() == expected);
        }
        fragment.recyclerView.scrollBy(0, 1000000);
        Wait.until(() -> fragment.reachedEnd);
        List<String> titles = App.titles(fragment);
        assertEquals(125, titles.size());
        // The set size equal to the list size proves no page was loaded twice.
        assertEquals(125, new java.util.HashSet<>(titles).size());
        assertEquals("item 1", titles.get(124));
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndTheListReloadsWhenItEnds() {
        // Empty module with ETag cleared, so the sync has no ETag to send and downloads the feeds
        // again instead of finding them unchanged.
        appContext.database.getWritableDatabase().execSQL("DELETE FROM FeedItem");
        appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        assertTrue(App.titles(fragment).isEmpty());
        // The drawer is recounted first, so "News (0)" is seen before the refresh and the later
        // "News (5)" proves a recount.
        activity.refreshDrawerCounts();
        Wait.until(() -> drawerEntries().contains("News (0)"));
        fragment.onRefresh();
        Wait.until(() -> App.titles(fragment).equals(NEWS));
        // the drawer is recounted when the sync ends
        Wait.until(() -> drawerEntries().contains("News (5)"));
        // also when another tab shows by then
        appContext.database.getWritableDatabase().execSQL("DELETE FROM FeedItem");
        appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");
        activity.refreshDrawerCounts();
        Wait.until(() -> drawerEntries().contains("News (0)"));
        fragment.onRefresh();
        // Switching to the Forum before the sync ends checks that the recount does not depend on
        // the list still showing.
        activity.onDrawerItemClick(6);
        Wait.until(() -> drawerEntries().contains("News (5)"));
    }

    @Test
    public void markAllReadAsksFirstThenMarksTheModule() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) App.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> stored(item(fragment, NEWS.get(4))).getIsRead());
        // Unread count for module 1 read back through the activity drops to 0.
        assertEquals(0, activity.unreadCount(appContext.database.getModule(1L)));

        // the All list has no module: it marks the articles it holds
        App.open(activity, null, null);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) App.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Podcast articles are among those the All list holds, so their drawer count reaching 0
        // shows the All list marked them.
        Wait.until(() -> drawerEntries().contains("Podcasts (0)"));
    }

    @Test
    public void deleteAllKeepsUndeletableFeedsAndUndoRestores() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        // The SweetAlert dialog's confirm button starts the delete.
        App.click(App.latestDialog(), cn.pedant.SweetAlert.R.id.confirm_button);
        // the tips feed may not be deleted
        Wait.until(() -> App.titles(fragment).equals(Arrays.asList("Group discussion basics", "Answering the salary question")));
        assertEquals("3 deleted", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        clickUndo();
        Wait.until(() -> App.titles(fragment).equals(NEWS));
    }

    @Test
    public void deleteReadDeletesOnlyReadArticles() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        // The read flag is set straight in the database, so the list still shows all five until
        // the menu action runs.
        appContext.database.updateRead(item(fragment, "Mock test results"), true);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        App.click(App.latestDialog(), cn.pedant.SweetAlert.R.id.confirm_button);
        Wait.until(() -> App.titles(fragment).size() == 4);
        assertFalse(App.titles(fragment).contains("Mock test results"));
    }

    @Test
    public void hideReadAndShowRead() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        // Hiding read articles drops the one marked here from the five, and showing read brings
        // back the full NEWS order.
        appContext.database.updateRead(item(fragment, "Resume workshop"), true);
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        Wait.until(() -> App.titles(fragment).size() == 4);
        assertFalse(App.titles(fragment).contains("Resume workshop"));
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        Wait.until(() -> App.titles(fragment).equals(NEWS));
    }

    @Test
    public void theLayoutChooserSavesTheLayoutOnTheModule() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        // The chooser's entries follow PlaybackSpeedDialog.LAYOUTS, so the index of "TILE" there
        // is the dialog position to click.
        chooseInDialog(Arrays.asList(PlaybackSpeedDialog.LAYOUTS).indexOf("TILE"));
        assertEquals(R.layout.feeditem_tile_item_classic_simple, fragment.adapter.itemLayout);
        // The choice is stored on module 1, and the layout item stays offered for a module list.
        assertEquals("TILE", appContext.database.getModule(1L).getLayout());
        assertTrue(layoutOffered(activity));

        // lists without a module offer no layout
        App.open(activity, "Download", null);
        assertFalse(layoutOffered(activity));
        App.open(activity, null, null).onQueryTextSubmit("paper");
        App.loaded(activity);
        assertFalse(layoutOffered(activity));
    }

    @Test
    public void theSortOrderReversesTheList() {
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        chooseInDialog(1);
        // The list reloads after the choice, so the adapter is checked for null before its titles
        // are read.
        Wait.until(() -> fragment.adapter != null && App.titles(fragment).equals(Arrays.asList(
                "Answering the salary question", "Infosys drive on Monday", "Mock test results", "Resume workshop", "Group discussion basics")));
        // Dialog position 1 is stored as sort order 1 in the settings.
        assertEquals(1, appContext.settings.getSortOrder());
    }

    @Test
    public void theItemMenuStarsReadsPlaysAndDeletesWithUndo() {
        FeedArticleListFragment fragment = App.open(activity, "Media", 2L);
        FeedItem episode = item(fragment, "Episode 2: Offers");
        itemMenu(fragment, episode.getTitle(), R.id.feeditem_context_menu_toggle_star);
        Wait.until(() -> stored(episode).getIsStar());
        itemMenu(fragment, episode.getTitle(), R.id.feeditem_context_menu_toggle_read);
        Wait.until(() -> stored(episode).getIsRead());
        // After a second the read row is drawn at half alpha.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0.5f, row(fragment, episode.getTitle()).getAlpha(), 0f);
        // played without a duration: position 1 marks it played; again unplays it and marks it unread
        itemMenu(fragment, episode.getTitle(), R.id.feeditem_context_menu_toggle_played);
        Wait.until(() -> Integer.valueOf(1).equals(stored(episode).getEnclosureCurrentPosition()));
        itemMenu(fragment, episode.getTitle(), R.id.feeditem_context_menu_toggle_played);
        Wait.until(() -> Integer.valueOf(0).equals(stored(episode).getEnclosureCurrentPosition()) && !stored(episode).getIsRead());

        itemMenu(fragment, episode.getTitle(), R.id.feeditem_context_menu_delete);
        // The article is gone from the list and flagged deleted in the database; undo clears the
        // flag and it comes back.
        Wait.until(() -> stored(episode).getIsDeleted() && !App.titles(fragment).contains(episode.getTitle()));
        clickUndo();
        Wait.until(() -> App.titles(fragment).contains(episode.getTitle()));
        assertFalse(stored(episode).getIsDeleted());
    }

    @Test
    public void goToChannelOpensTheArticlesModule() {
        FeedArticleListFragment group = App.open(activity, "FeedGroup", 3L);
        // Group 3 mixes articles from more than one feed, so going to the channel must find the
        // article's own module.
        assertEquals(Arrays.asList("Group discussion basics", "Answering the salary question", "2020 question paper", "2019 question paper"), App.titles(group));
        itemMenu(group, "Answering the salary question", R.id.feeditem_context_menu_goto_channel);
        // The new list replaces the fragment under the "ContentFrameFragment" tag; waiting for a
        // different instance avoids reading the old one.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != group);
        FeedArticleListFragment channel = App.loaded(activity);
        assertEquals(Long.valueOf(1), channel.moduleId);
        assertEquals(NEWS, App.titles(channel));
    }

    @Test
    public void downloadPauseResumeAndDeleteFromTheItemMenuWithTheStateShownEachSecond() {
        FeedArticleListFragment fragment = App.open(activity, "Media", 2L);
        FeedItem episode = item(fragment, "Episode 1: The first round");
        itemMenu(fragment, episode.getTitle(), R.id.menu_media_download);
        // Pausing only works while the download runs, so the test waits for STATE_DOWNLOADING
        // first; a pause shows as STATE_STOPPED.
        Wait.until(() -> state(episode) == Download.STATE_DOWNLOADING);
        itemMenu(fragment, episode.getTitle(), R.id.menu_pause);
        Wait.until(() -> state(episode) == Download.STATE_STOPPED);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Paused", rowDownloadText(fragment, episode));

        itemMenu(fragment, episode.getTitle(), R.id.menu_resume);
        Wait.until(() -> state(episode) == Download.STATE_COMPLETED);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Downloaded", rowDownloadText(fragment, episode));

        itemMenu(fragment, episode.getTitle(), R.id.menu_delete);
        // After deletion the tracker has no entry, so state reports -1, and a second later the
        // adapter's item shows DownloadState -1 too.
        Wait.until(() -> state(episode) == -1);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(-1, item(fragment, episode.getTitle()).DownloadState);
    }

    /**
     * Returns -1 when the tracker holds no download for the item's media URL, which lets tests
     * wait for a removal.
     */
    int state(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    String rowDownloadText(FeedArticleListFragment fragment, FeedItem episode) {
        return ((TextView) row(fragment, episode.getTitle()).findViewById(R.id.item_download)).getText().toString();
    }

    @Test
    public void scrollingTheListHidesAndShowsTheBars() {
        // Forty extra articles make the list long enough to scroll both ways.
        for (int n = 1; n <= 40; n++) {
            App.add(appContext.database, 11, "item " + n, n, null);
        }
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        drag(fragment, 400);
        assertFalse(activity.isBottomBarShown());
        // Scrolling down by 400 hides the bottom bar, and scrolling back by 200 shows it again.
        drag(fragment, -200);
        assertTrue(activity.isBottomBarShown());
    }

    /**
     * A down and an up touch event bracket the programmatic scroll, so the RecyclerView sees a
     * finger drag. The up point is moved by dy to match, and the looper is idled so the bars'
     * listeners run.
     */
    void drag(FeedArticleListFragment fragment, int dy) {
        long now = SystemClock.uptimeMillis();
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 1000, 0));
        fragment.recyclerView.scrollBy(0, dy);
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 1000 - dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTapOpensTheArticleInTheSheetMarksItReadAndHidingTheSheetReloads() {
        // An article with a null link, used at the end to check the sheet's open button.
        App.add(appContext.database, 11, "No link", 1, null);
        FeedArticleListFragment fragment = App.open(activity, "Feed", 1L);
        FeedItem drive = item(fragment, "Infosys drive on Monday");
        row(fragment, drive.getTitle()).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Infosys drive on Monday", ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
        assertEquals("Campus News", ((TextView) activity.findViewById(R.id.article_feed)).getText().toString());
        // The article text contains object replacement characters where embedded spans sit; they
        // are stripped before the text is compared.
        assertEquals("The drive starts at nine.", ((TextView) activity.findViewById(R.id.article_text)).getText().toString().replace("\uFFFC", "").trim());
        Wait.until(() -> stored(drive).getIsRead());
        activity.findViewById(R.id.article_open).performClick();
        // The open button starts an activity whose data is the article's link on the test server.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.base + "/news/1", opened.getDataString());

        // hiding the sheet reloads the list from the database: a fresh copy of the article
        BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);
        // The reload replaces the adapter's objects, so a different instance for the same title
        // proves it happened, and that copy is read. listLoadTask is cleared once the load ends.
        Wait.until(() -> item(fragment, drive.getTitle()) != drive);
        assertTrue(item(fragment, drive.getTitle()).getIsRead());
        assertNull(fragment.listLoadTask);

        // an article without a link offers no link to open
        row(fragment, "No link").performClick();
        // With no link the open button is hidden entirely.
        assertEquals(View.GONE, activity.findViewById(R.id.article_open).getVisibility());
    }
}
