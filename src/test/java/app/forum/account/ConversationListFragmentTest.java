/*
 * Robolectric tests of the forum conversation list against a local XML-RPC forum server, signed in
 * as one user before each test. open() builds the conversation activity for the test module and
 * waits for its fragment's first load task to finish; titles() reads the adapter in order. The
 * tests cover paging twenty at a time until a short page, a failing page made by swapping the
 * server's handler mapping and restoring it, refresh, and a conversation created through the form
 * activity whose result reloads the list.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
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

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.model.forum.Conversation;
import forumserver.ForumServer;
import testing.Forum;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    ForumServer server;
    ApplicationContext appContext;

    @Before
    public void signIn() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Forum.serve(appContext);
        appContext.forumManager.getSessionState(Forum.MODULE);
        appContext.forumManager.signIn("alice", "alice-pass");
    }

    @After
    public void stop() {
        server.stop();
    }

    ForumConversationActivity open() {
        Intent intent = new Intent(appContext, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", Forum.MODULE);
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        loaded(activity.fragment);
        return activity;
    }

    static void loaded(ConversationListFragment fragment) {
        // The load task is created after setup returns, so it is checked for null before its
        // status is read.
        Wait.until(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
    }

    static List<String> titles(ConversationListFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            titles.add(fragment.adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void theListPagesUntilAShortPage() {
        // Twenty-two extra conversations plus the two the server already has make 24: a full first
        // page of 20 and a short second page of 4.
        for (int i = 0; i < 22; i++) {
            ForumServer.Conversation conversation = new ForumServer.Conversation();
            conversation.id = String.valueOf(10 + i);
            conversation.subject = "Old talk " + i;
            conversation.last_user_id = "3";
            conversation.time = "2025-01-01T00:00:" + (10 + i) + "Z";
            conversation.participants.add("1");
            conversation.participants.add("3");
            server.data.conversations.add(conversation);
        }
        ForumConversationActivity activity = open();
        ConversationListFragment fragment = activity.fragment;
        assertEquals(20, fragment.adapter.getCount());
        assertTrue(fragment.hasMore);
        // The newest conversation comes first, and the added ones, with older times, follow it.
        assertEquals("Mock interview tomorrow?", fragment.adapter.getItem(0).title);
        // the author's name comes from the participants' structs
        Wait.until(() -> fragment.listView.getChildCount() > 2);
        assertEquals("bob", ((android.widget.TextView) fragment.listView.getChildAt(1).findViewById(R.id.conversationauthor)).getText().toString());

        // a page that fails keeps the rows shown, its footer takes no tap, and scrolling tries it again
        XmlRpcHandlerMapping answers = Forum.fail(server);
        ConversationListFragment.ConversationLoadTask first = fragment.loadTask;
        Forum.scrollToEnd(fragment.listView);
        // Waiting for a load task other than the first, finished, proves the failing page was
        // actually tried.
        Wait.until(() -> fragment.loadTask != first && fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        Forum.tapLastRow(fragment.listView);
        // Tapping the footer of a failed page opens no conversation.
        assertNull(appContext.forumState.currentConversation);
        server.webServer.getXmlRpcServer().setHandlerMapping(answers);

        Forum.scrollToEnd(fragment.listView);
        // The short page of 4 brings the count to 24, clears hasMore and removes the footer; the
        // oldest, "Old talk 0", ends up last.
        Wait.until(() -> fragment.adapter.getCount() == 24);
        assertFalse(fragment.hasMore);
        assertEquals(0, fragment.listView.getFooterViewsCount());
        assertEquals("Old talk 0", titles(fragment).get(23));

        // after a refresh, scrolling reaches every conversation again
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh drops back to the first page of 20, and paging must reach all 24 again.
        Wait.until(() -> fragment.adapter.getCount() == 20 && !fragment.loading);
        Forum.scrollToEnd(fragment.listView);
        Wait.until(() -> fragment.adapter.getCount() == 24);
    }

    @Test
    public void aNewConversationShowsAfterReturningAndATapOpensItsPage() {
        ForumConversationActivity activity = open();
        // With only the two existing conversations, the first page is short, so there is nothing
        // more to load.
        assertFalse(activity.fragment.hasMore);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewConversationActivity.class.getName(), request.getComponent().getClassName());

        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request).setup().get();
        // The fields hold recipients, subject and body; the form closes with result code 1 after
        // sending.
        form.fields[0].setText("carol, dave");
        form.fields[1].setText("Group study on Sunday");
        form.fields[2].setText("Library, 10 am.");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // Passing result code 1 back to the list activity makes it reload, giving three
        // conversations with the new one first.
        shadowOf(activity).receiveResult(request, 1, null);
        Wait.until(() -> activity.fragment.adapter.getCount() == 3);
        assertEquals("Group study on Sunday", titles(activity.fragment).get(0));
        // The stored conversation's participants hold the sender's id along with both recipients'.
        assertTrue(server.data.conversations.get(2).participants.containsAll(java.util.Arrays.asList("1", "3", "4")));

        // List position 1 is the first conversation, the one just made. Tapping it sets the
        // current conversation and opens its page on the forum's site.
        activity.fragment.listView.performItemClick(null, 1, 1);
        Conversation opened = appContext.forumState.currentConversation;
        assertEquals("Group study on Sunday", opened.title);
        assertEquals(appContext.forumManager.getSessionState(Forum.MODULE).url + "conversation/" + opened.id,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
