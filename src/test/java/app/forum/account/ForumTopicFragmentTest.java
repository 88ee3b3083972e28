/*
 * Tests the forum topic lists in browse, latest, subscribed, search and profile modes against a
 * local ForumServer started for each test. Helpers add topics to the server's data, sign in
 * through the forum manager, tap down the Forums tab to a topic list, and read a row's context
 * menu. Lists are reached as main-activity pages by index or through the activity that hosts them,
 * and Forum.loaded waits for them before titles are read. The tests cover row order, paging
 * through failures and refusals, subscribing, sharing, new topics, search, the profile lists and a
 * failed sign-in.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import app.constants.enums.DisplayMode;
import app.core.common.BackgroundTask;
import app.data.forum.ForumItem;
import forumserver.ForumServer;
import testing.App;
import testing.Forum;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {

    /**
     * Page indices passed to Forum.page for the Forums, Subscribed and Latest pages.
     */
    static final int FORUMS = 4, SUBSCRIBED = 5, LATEST = 7;

    ForumServer server;
    ApplicationContext appContext;

    @Before
    public void serve() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Forum.serve(appContext);
    }

    @After
    public void stop() {
        server.stop();
    }

    void signIn(String user) throws Exception {
        // The module's session state is fetched before signIn, which takes no module id.
        appContext.forumManager.getSessionState(Forum.MODULE);
        assertTrue(appContext.forumManager.signIn(user, user + "-pass").success);
    }

    /**
     * kind "ANN" makes an announcement and "TOP" a sticky, as the ordering test shows; time
     * decides the order within each group.
     */
    void addTopic(String id, String forumId, String title, String kind, String time) {
        ForumServer.Topic topic = new ForumServer.Topic();
        topic.id = id;
        topic.forum_id = forumId;
        topic.title = title;
        topic.author_id = "4";
        topic.kind = kind;
        topic.time = time;
        server.data.topics.add(topic);
    }

    /** Forums tab, then Placement papers, then Aptitude: its topic list. */
    ForumTopicFragment aptitudeTopics(MainActivity activity) {
        ForumBrowseHostFragment host = Forum.page(activity, FORUMS);
        // The root list shows two forums once loaded.
        Wait.until(() -> browseRows(host) == 2);
        Forum.tap(((ForumBrowseFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")).listView, "Placement papers");
        // The browse fragment keeps its tag as it moves into "Placement papers", which also has
        // two rows, so the forum id tells the sub-forum apart from the root.
        Wait.until(() -> browseRows(host) == 2 && ((ForumBrowseFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")).forumId.equals("1"));
        Forum.tap(((ForumBrowseFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")).listView, "Aptitude");
        Wait.until(() -> host.getChildFragmentManager().findFragmentByTag("ForumTopicFragment") != null);
        return Forum.loaded((ForumTopicFragment) host.getChildFragmentManager().findFragmentByTag("ForumTopicFragment"));
    }

    static int browseRows(Fragment host) {
        ForumBrowseFragment browse = (ForumBrowseFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        // Gives -1 while there is no browse fragment or no adapter yet, so a wait for a row count
        // cannot pass early.
        return browse == null || browse.listView.getAdapter() == null ? -1 : browse.listView.getAdapter().getCount();
    }

    @Test
    public void browseTheRootASubForumThenATopicListAndBack() {
        MainActivity activity = App.start();
        ForumTopicFragment topics = aptitudeTopics(activity);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        // "2" is the Aptitude forum's id, the one later passed to the new-topic form.
        assertEquals("2", topics.forumId);
        assertEquals(Arrays.asList("Rules of this forum", "Best aptitude books", "Time and work shortcuts"), Forum.titles(topics));

        activity.onBackPressed();
        // Idling the looper lets the back stack pop run before the topic fragment is looked up.
        ShadowLooper.idleMainLooper();
        ForumBrowseHostFragment host = Forum.page(activity, FORUMS);
        assertNull(host.getChildFragmentManager().findFragmentByTag("ForumTopicFragment"));
    }

    @Test
    public void pageZeroPutsAnnouncementsThenStickiesAboveTheTopics() {
        addTopic("20", "2", "Second announcement", "ANN", "2026-11-02T09:00:00Z");
        addTopic("21", "2", "Second sticky", "TOP", "2026-11-06T09:00:00Z");
        ForumTopicFragment topics = aptitudeTopics(App.start());
        // each group as the server sends it (newest first), reversed
        assertEquals(Arrays.asList("Rules of this forum", "Second announcement", "Best aptitude books", "Second sticky", "Time and work shortcuts"), Forum.titles(topics));
        // Rows 0 and 1 are announcements and rows 2 and 3 stickies, with the plain topic last.
        assertTrue(topics.adapter.getItem(0).isAnnouncement);
        assertTrue(topics.adapter.getItem(2).isSticky);
    }

    @Test
    public void pagingStopsOnAShortPage() {
        for (int i = 0; i < 25; i++) {
            // 25 topics with seconds 10 to 34, so "Old topic 0" is the oldest; with the fixture's
            // own topics the latest list holds 30 in all.
            addTopic(String.valueOf(100 + i), "4", "Old topic " + i, "", "2025-01-01T00:00:" + (10 + i) + "Z");
        }
        ForumTopicFragment latest = Forum.loaded(Forum.page(App.start(), LATEST));
        // The first page holds 20 rows, and a full page leaves more pages to load.
        assertEquals(20, Forum.titles(latest).size());
        assertTrue(latest.hasMorePages);

        // a page that fails keeps the rows shown, its footer takes no tap, and scrolling tries it again
        XmlRpcHandlerMapping answers = Forum.fail(server);
        // The current task is kept so the wait can tell a new load from the one already finished.
        ForumTopicFragment.LoadTopicsTask first = latest.loadTask;
        Forum.scrollToEnd(latest.listView);
        Wait.until(() -> latest.loadTask != first && latest.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, latest.listView.getVisibility());
        Forum.tapLastRow(latest.listView);
        // and so does a page that the server refuses
        server.webServer.getXmlRpcServer().setHandlerMapping(answers);
        Forum.refuse(server, "get_latest_topic");
        ForumTopicFragment.LoadTopicsTask failed = latest.loadTask;
        Forum.scrollToEnd(latest.listView);
        Wait.until(() -> latest.loadTask != failed && latest.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, latest.listView.getVisibility());
        server.webServer.getXmlRpcServer().setHandlerMapping(answers);

        Forum.scrollToEnd(latest.listView);
        // The second page brings the last 10 rows; being shorter than 20, it ends paging and
        // removes the footer.
        Wait.until(() -> Forum.titles(latest).size() == 30);
        assertFalse(latest.hasMorePages);
        assertEquals(0, latest.listView.getFooterViewsCount());
        // The oldest topic comes last, at index 29.
        assertEquals("Old topic 0", Forum.titles(latest).get(29));

        // a refresh pages to the end again, with its footer
        latest.onRefresh();
        Wait.until(() -> Forum.titles(latest).size() == 20 && !latest.loading);
        // The refresh drops back to the first 20 rows and puts the footer back.
        assertEquals(1, latest.listView.getFooterViewsCount());
        Forum.scrollToEnd(latest.listView);
        Wait.until(() -> Forum.titles(latest).size() == 30);
    }

    @Test
    public void subscribedListsSubscribedForumsFirstAndOpensThemInThePageContainer() throws Exception {
        signIn("alice");
        MainActivity activity = App.start();
        ForumTopicFragment subscribed = Forum.loaded(Forum.page(activity, SUBSCRIBED));
        // Subscribed forums come before subscribed topics, and the first row is a forum item
        // rather than a topic.
        assertEquals(Arrays.asList("Technical", "Time and work shortcuts"), Forum.titles(subscribed));
        assertEquals(ForumItem.ItemType.Forum, subscribed.adapter.getItem(0).itemType);

        // The click at list position 1 opens Technical, the adapter's first item, in the home page
        // container instead of a new activity.
        subscribed.listView.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // ContentFrameFragment is the main activity's page container that hosts the opened forum's
        // topic list.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        ForumTopicFragment technical = Forum.loaded((ForumTopicFragment) home.getChildFragmentManager().findFragmentByTag("ForumTopicFragment"));
        assertEquals(Arrays.asList("Data structures questions"), Forum.titles(technical));
    }

    @Test
    public void subscribedForumsShowWhenTheServerRefusesTheTopics() throws Exception {
        signIn("alice");
        Forum.refuse(server, "get_subscribed_topic");
        ForumTopicFragment subscribed = Forum.loaded(Forum.page(App.start(), SUBSCRIBED));
        // With topics refused, the subscribed forums still fill the list and it stays visible.
        assertEquals(Arrays.asList("Technical"), Forum.titles(subscribed));
        assertEquals(View.VISIBLE, subscribed.listView.getVisibility());
    }

    @Test
    public void aGuestIsSentToSignInForANewTopicAndGetsNoSubscribeItem() {
        MainActivity activity = App.start();
        ForumTopicFragment topics = aptitudeTopics(activity);
        topics.fab.performClick();
        // For a guest, the new-topic button starts sign-in instead, and that intent is recorded on
        // the application.
        Intent next = shadowOf(appContext).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Forum.MODULE, next.getLongExtra("ARG_MODULE_ID", 0));

        // a guest can't subscribe, and only entries that act are offered
        assertEquals(Arrays.asList("Share"), contextMenuTitles(topics, "Rules of this forum"));

        // the server refuses a guest's subscriptions: nothing to show
        ForumTopicFragment subscribed = Forum.loaded(Forum.page(activity, SUBSCRIBED));
        // The empty view appears once the load has ended with nothing to show.
        Wait.until(() -> subscribed.emptyView.getVisibility() == View.VISIBLE);
    }

    /** Long-presses the topic's row; the titles of the context menu that opens. */
    List<String> contextMenuTitles(ForumTopicFragment fragment, String title) {
        ListView list = fragment.listView;
        // Waits until rows have been laid out, so the child views can be searched.
        Wait.until(() -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only on-screen rows are searched, and the child index is offset by the first visible
            // position; the topic must be visible or no menu opens.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof ForumItem && title.equals(((ForumItem) item).title)) {
                list.getChildAt(i).performLongClick();
                break;
            }
        }
        Dialog menu = App.latestDialog();
        // The context menu is a platform AlertDialog, not the appcompat one, so its entries are
        // read from its list view.
        ListView entries = ((android.app.AlertDialog) menu).getListView();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItemAtPosition(i).toString());
        }
        return titles;
    }

    void chooseFromContextMenu(ForumTopicFragment fragment, String title, String entry) {
        // The menu is opened afresh and the entry picked by its position among the titles.
        List<String> titles = contextMenuTitles(fragment, title);
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = titles.indexOf(entry);
        entries.performItemClick(entries.getChildAt(position), position, position);
        // Idling the looper lets the chosen action start before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSignedInUserSubscribesFromTheContextMenu() throws Exception {
        signIn("bob");
        ForumTopicFragment latest = Forum.loaded(Forum.page(App.start(), LATEST));
        // only entries that act are offered
        assertEquals(Arrays.asList("Subscribe / unsubscribe", "Share"), contextMenuTitles(latest, "Introduce yourself"));
        // The menu's title is the topic's title.
        assertEquals("Introduce yourself", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        chooseFromContextMenu(latest, "Introduce yourself", "Subscribe / unsubscribe");
        // The server's user "2" gains topic "5" after one choice and loses it after the second, so
        // the one entry toggles the subscription.
        Wait.until(() -> server.user("2").subscribed_topics.contains("5"));
        chooseFromContextMenu(latest, "Introduce yourself", "Subscribe / unsubscribe");
        Wait.until(() -> !server.user("2").subscribed_topics.contains("5"));
    }

    @Test
    public void shareSendsTheTitleAndTheTopicsUrl() {
        MainActivity activity = App.start();
        ForumTopicFragment latest = Forum.loaded(Forum.page(activity, LATEST));
        chooseFromContextMenu(latest, "Data structures questions", "Share");
        // Share starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String url = appContext.forumManager.getSessionState(Forum.MODULE).url + "topic/4/data-structures-questions?f=3";
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Data structures questions", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the title, a blank line, then the topic's URL under the session url.
        assertEquals("Data structures questions\n\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));

        // a tap opens the same page
        Forum.tap(latest.listView, "Data structures questions");
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewTopicShowsAfterReturning() throws Exception {
        signIn("carol");
        MainActivity activity = App.start();
        ForumTopicFragment topics = aptitudeTopics(activity);
        topics.fab.performClick();
        // A signed-in user's new-topic button starts the form for a result, passing the forum id.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", request.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
        form.fields[0].setText("Probability tricks");
        form.fields[1].setText("Post yours.");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(form::isFinishing);
        // A created topic finishes the form with RESULT_FIRST_USER rather than RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        // Feeding that result back makes the list reload with the new topic.
        shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        Wait.until(() -> Forum.titles(topics).contains("Probability tricks"));
        // The new topic comes after the announcement and the sticky and before the older plain
        // topic.
        assertEquals(Arrays.asList("Rules of this forum", "Best aptitude books", "Probability tricks", "Time and work shortcuts"), Forum.titles(topics));
    }

    @Test
    public void searchListsTheMatchingTopics() {
        MainActivity activity = App.start();
        ForumTopicFragment latest = Forum.loaded(Forum.page(activity, LATEST));
        // Submitting a query starts the search activity instead of filtering this list.
        latest.onQueryTextSubmit("aptitude");
        Intent next = shadowOf(appContext).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), next.getComponent().getClassName());

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, next).setup().get();
        ForumTopicFragment results = Forum.loaded((ForumTopicFragment) search.getSupportFragmentManager().getFragments().get(0));
        assertEquals(DisplayMode.Search, results.displayMode);
        assertEquals(Arrays.asList("Best aptitude books"), Forum.titles(results));
    }

    @Test
    public void theProfileListsTopicsStartedAndRepliedTo() {
        Intent intent = new Intent(appContext, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", Forum.MODULE)
                .putExtra("ARG_USER_NAME", "bob").putExtra("ARG_USER_ID", "2");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        List<Fragment> lists = profile.getSupportFragmentManager().getFragments();
        // The profile holds two topic lists: the first with the topics the user started, the
        // second with those the user replied to.
        assertEquals(Arrays.asList("Introduce yourself", "Time and work shortcuts"), Forum.titles(Forum.loaded((ForumTopicFragment) lists.get(0))));
        assertEquals(Arrays.asList("Data structures questions", "Best aptitude books"), Forum.titles(Forum.loaded((ForumTopicFragment) lists.get(1))));
    }

    @Test
    public void aWrongPasswordLeavesTheUserSignedOutWithTheServersMessage() {
        Intent intent = new Intent(appContext, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", Forum.MODULE);
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        form.fields[0].setText("alice");
        form.fields[1].setText("wrong");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(() -> ((TextView) form.findViewById(R.id.form_message)).length() > 0);
        // The server's message is shown on the form, which stays open.
        assertEquals("Wrong user name or password", ((TextView) form.findViewById(R.id.form_message)).getText().toString());
        assertFalse(form.isFinishing());
        assertFalse(appContext.forumManager.getSessionState(Forum.MODULE).isSignedIn());
        // A failed sign-in stores no user name.
        assertNull(appContext.settings.getForumUserName(appContext.forumManager.getSessionState(Forum.MODULE)));

        form.fields[1].setText("alice-pass");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The correct password signs in, finishes the form with RESULT_OK and stores the user
        // name.
        assertTrue(appContext.forumManager.getSessionState(Forum.MODULE).isSignedIn());
        assertEquals("alice", appContext.settings.getForumUserName(appContext.forumManager.getSessionState(Forum.MODULE)));
    }
}
