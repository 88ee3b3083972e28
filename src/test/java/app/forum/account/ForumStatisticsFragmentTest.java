/*
 * Tests the forum statistics fragment against a ForumServer started from a JSON stub on a free
 * port, with the module's session url pointed at that port before any activity is built. open()
 * builds the statistics activity for FORUM_MODULE, takes its first fragment and waits until
 * statisticsTask reports FINISHED, after which the tests read the statistics card's "name=value"
 * rows. They cover the order and number formatting of the figures, the cutting of a long value,
 * the empty view when the server is down, and reloading on refresh.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.common.BackgroundTask;
import app.core.model.NameValueItem;
import forumserver.ForumServer;
import testing.App;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {

    /**
     * Used both as the session-state key and as ARG_MODULE_ID, so the activity reads the state
     * whose url was set here.
     */
    static final long FORUM_MODULE = 5;
    ForumServer server;
    ApplicationContext appContext;

    @Before
    public void startServer() throws Exception {
        int port = Wait.freePort();
        server = new ForumServer(port, "stubs/forum-server/forum.json").start();
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Setting the url before open() means the first load goes to this test's server.
        appContext.forumManager.getSessionState(FORUM_MODULE).url = "http://localhost:" + port + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    ForumStatisticsFragment open() {
        Intent intent = new Intent(appContext, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", FORUM_MODULE);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The statistics fragment is expected to be the activity's first fragment.
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Wait.until(() -> fragment.statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return fragment;
    }

    @Test
    public void showsTheFiguresTheServerCountedInTheCodesOrder() {
        ForumStatisticsFragment fragment = open();

        assertEquals(View.VISIBLE, fragment.statsCard.getVisibility());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
        // Figures carry grouping separators, so 1221 shows as "1,221". Online moves with Guests
        // online, 6 with 4 guests and 1,236 with 1,234, so it counts the guests plus two others.
        assertEquals(Arrays.asList("Threads=5", "Posts=1,221", "Members=4", "Active members=3", "Online=6", "Guests online=4"),
                App.rowTexts(fragment.statsCard));
        assertEquals("Statistics", ((TextView) fragment.statsCard.findViewById(R.id.card_header_title)).getText().toString());
    }

    @Test
    public void aLongValueIsCutInTheRowAndShownWholeOnATap() {
        ForumStatisticsFragment fragment = open();
        NameValueItem item = new NameValueItem();
        item.name = "Posts";
        item.value = "1,234,567,890,123,456,789";
        // StatisticsCard is an inner class, so it is created through the fragment instance.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(appContext);
        card.setItems(Arrays.asList(item));
        fragment.statsCard.replaceCard(card);

        // The 25-character value is cut to its first 19 characters plus "...", 22 in all.
        assertEquals(Arrays.asList("Posts=1,234,567,890,123,4..."), App.rowTexts(fragment.statsCard));
        // A tap on the cut row shows the whole value in a toast.
        App.rowsOf(fragment.statsCard).getChildAt(0).performClick();
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownTheEmptyViewShowsAndNoCard() {
        // Stopping the server before open() makes the first load fail.
        server.stop();
        ForumStatisticsFragment fragment = open();

        assertEquals(View.GONE, fragment.statsCard.getVisibility());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
    }

    @Test
    public void refreshLoadsTheFiguresAgain() {
        ForumStatisticsFragment fragment = open();
        // The server's data is changed after the first load, so only a reload can show the new
        // figure.
        server.data.guests_online = 1234;

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_refresh);
        Wait.until(() -> fragment.statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);

        assertEquals(Arrays.asList("Threads=5", "Posts=1,221", "Members=4", "Active members=3", "Online=1,236", "Guests online=1,234"),
                App.rowTexts(fragment.statsCard));
    }
}
