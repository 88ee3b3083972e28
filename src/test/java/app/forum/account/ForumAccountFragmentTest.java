/*
 * Tests the forum account page under Robolectric against a local ForumServer that is started for
 * each test and stopped after it. Most tests open the fragment as page ACCOUNT of the main
 * activity. Each then waits through loaded() until the fragment's load task has finished and its
 * account card has a card. The account card follows the session state: stored credentials give a
 * signed-in card, a guest gets sign-in rows, and sign-in or sign-out rebuilds it. The forum card's
 * rows follow the server's config switches, and the remaining tests check the intents that rows
 * start and the lists two of those screens show.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.data.model.ForumSessionState;
import forumserver.ForumServer;
import testing.App;
import testing.Forum;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {

    /**
     * Page index handed to Forum.page to reach the account fragment inside the main activity.
     */
    static final int ACCOUNT = 9;

    ForumServer server;
    ApplicationContext appContext;
    /**
     * Session state of Forum.MODULE; the tests read stored credentials and signed-in status
     * through it, and one test clears its config to force a fresh fetch.
     */
    ForumSessionState state;

    @Before
    public void serve() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = Forum.serve(appContext);
        // The state is fetched after the server is served, for the same module id that the pages
        // and intents use.
        state = appContext.forumManager.getSessionState(Forum.MODULE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in as the account card does at start: with the stored user name and password. */
    void storeCredentials(String user) {
        appContext.settings.setForumUserName(state, user);
        // Only stores the credentials; nothing signs in here. The password is the user name plus
        // "-pass", the pattern the server fixture accepts, so a user name of carol gives
        // carol-pass.
        appContext.settings.setForumPassword(state, user + "-pass");
    }

    static ForumAccountFragment loaded(ForumAccountFragment fragment) {
        // The loadTask null check comes first because the fragment can be returned before its task
        // exists; the card check waits for the task's result to reach the view.
        Wait.until(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED
                && fragment.accountCard.getCard() != null);
        return fragment;
    }

    /**
     * Each row text has the form "label=value", and only the part before the first '=' is kept, so
     * "Sign out=" gives "Sign out"; every row must contain '=' or substring gets -1 and throws.
     */
    static List<String> labels(View card) {
        List<String> labels = new ArrayList<>();
        for (String row : App.rowTexts(card)) {
            labels.add(row.substring(0, row.indexOf('=')));
        }
        return labels;
    }

    static String title(View card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    @Test
    public void theAccountCardShowsTheSignedInUsersRowsAndTheGuestsAsTheSwitchesAllow() {
        storeCredentials("alice");
        ForumAccountFragment account = loaded(Forum.page(App.start(), ACCOUNT));
        // A signed-in card is titled with the user name, and both forum rows appear because the
        // default server config allows them.
        assertEquals("alice", title(account.accountCard));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), labels(account.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), labels(account.forumCard));
    }

    @Test
    public void aGuestGetsSignInAndSignUpOnlyWhenTheForumAllowsSignUp() {
        ForumAccountFragment account = loaded(Forum.page(App.start(), ACCOUNT));
        // With no stored credentials the card uses the "Account" title and offers both sign-in and
        // sign-up.
        assertEquals("Account", title(account.accountCard));
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(account.accountCard));

        server.data.config.put("sign_up", false);
        server.data.config.put("people", false);
        // Clearing the cached config makes the next load fetch the switched-off config from the
        // server instead of reusing the earlier one.
        state.config = null;
        ForumAccountFragment again = loaded(Forum.page(App.start(), ACCOUNT));
        assertEquals(Arrays.asList("Sign in"), labels(again.accountCard));
        assertEquals(Arrays.asList("Statistics"), labels(again.forumCard));
    }

    @Test
    public void signingInFromTheCardReloadsItForTheUser() {
        MainActivity activity = App.start();
        ForumAccountFragment account = loaded(Forum.page(activity, ACCOUNT));
        // For a guest, row 0 is "Sign in", which starts the form for a result rather than a plain
        // activity.
        App.rowsOf(account.accountCard).getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Pins the request code the fragment uses for sign-in, which the result below must match
        // to reach it.
        assertEquals(3, request.requestCode);
        // The recorded intent is not launched by Robolectric, so the form is built from it by
        // hand.
        com.appyet.activity.forum.ForumSignInActivity form = Robolectric.buildActivity(com.appyet.activity.forum.ForumSignInActivity.class, request.intent).setup().get();
        form.fields[0].setText("carol");
        form.fields[1].setText("carol-pass");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(form::isFinishing);

        // The sign-in result is fed back to the main activity, and the looper is idled so its
        // handling runs before the page is looked up again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        ForumAccountFragment after = loaded(Forum.page(activity, ACCOUNT));
        // The title is updated asynchronously, so it is waited for rather than read at once.
        Wait.until(() -> title(after.accountCard).equals("carol"));
        assertEquals("carol", appContext.settings.getForumUserName(state));
    }

    @Test
    public void signOutReturnsToSignInAndClearsTheStoredPassword() {
        storeCredentials("bob");
        MainActivity activity = App.start();
        ForumAccountFragment account = loaded(Forum.page(activity, ACCOUNT));
        // For a signed-in user, row 3 is "Sign out" (after Messages, Conversations and Profile),
        // and it asks for confirmation first.
        App.rowsOf(account.accountCard).getChildAt(3).performClick();
        ((AlertDialog) App.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ForumAccountFragment after = loaded(Forum.page(activity, ACCOUNT));
        // Sign-out inside the main activity puts a new fragment instance on the page rather than
        // updating the old one.
        assertTrue(after != account);
        Wait.until(() -> labels(after.accountCard).equals(Arrays.asList("Sign in", "Sign up")));
        // Sign-out clears the stored password, reading back as null, and the session is no longer
        // signed in.
        assertNull(appContext.settings.getForumPassword(state));
        assertFalse(state.isSignedIn());
    }

    @Test
    public void signOutInAnotherHostRebuildsTheCard() {
        storeCredentials("bob");
        Intent intent = new Intent(appContext, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", Forum.MODULE);
        ForumStatisticsActivity host = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        ForumAccountFragment account = new ForumAccountFragment();
        // The intent extras carry ARG_MODULE_ID, which the fragment reads as its arguments.
        account.setArguments(intent.getExtras());
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, account).commitNow();
        loaded(account);
        App.rowsOf(account.accountCard).getChildAt(3).performClick();
        ((AlertDialog) App.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> labels(account.accountCard).equals(Arrays.asList("Sign in", "Sign up")));
        assertFalse(state.isSignedIn());
    }

    @Test
    public void signUpCreatesAUserTheServerThenAccepts() throws Exception {
        ForumAccountFragment account = loaded(Forum.page(App.start(), ACCOUNT));
        // Row 1 of a guest's card is "Sign up".
        App.rowsOf(account.accountCard).getChildAt(1).performClick();
        Intent request = shadowOf(account.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(ForumSignUpActivity.class.getName(), request.getComponent().getClassName());

        ForumSignUpActivity form = Robolectric.buildActivity(ForumSignUpActivity.class, request).setup().get();
        // The sign-up fields are filled in order: user name, password, email.
        form.fields[0].setText("erin");
        form.fields[1].setText("erin-pass");
        form.fields[2].setText("erin@example.org");
        form.findViewById(R.id.form_submit).performClick();
        Wait.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The new account can sign in at once with the password it was created with.
        assertTrue(appContext.forumManager.signIn("erin", "erin-pass").success);

        // A second form from the same request reuses the taken user name; the server refuses it
        // and the form shows the message instead of finishing.
        ForumSignUpActivity twice = Robolectric.buildActivity(ForumSignUpActivity.class, request).setup().get();
        twice.fields[0].setText("erin");
        twice.findViewById(R.id.form_submit).performClick();
        Wait.until(() -> ((TextView) twice.findViewById(R.id.form_message)).length() > 0);
        assertEquals("That user name is taken", ((TextView) twice.findViewById(R.id.form_message)).getText().toString());
    }

    @Test
    public void theRowsStartTheirScreensWithTheModuleId() {
        storeCredentials("alice");
        ForumAccountFragment account = loaded(Forum.page(App.start(), ACCOUNT));
        // Each entry is a card, a row index on it and the activity class that the row must start.
        Object[][] rows = {{account.accountCard, 0, ForumMessageActivity.class}, {account.accountCard, 1, ForumConversationActivity.class},
                {account.accountCard, 2, ForumProfileActivity.class}, {account.forumCard, 0, ForumPeopleActivity.class},
                {account.forumCard, 1, ForumStatisticsActivity.class}};
        for (Object[] row : rows) {
            App.rowsOf((View) row[0]).getChildAt((Integer) row[1]).performClick();
            // These rows start their screens without a result, and the intents are recorded on the
            // application.
            Intent started = shadowOf(appContext).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), started.getComponent().getClassName());
            // The default of 0 makes a missing module id fail the check.
            assertEquals(Forum.MODULE, started.getLongExtra("ARG_MODULE_ID", 0));
            if (row[2] == ForumProfileActivity.class) {
                assertEquals("alice", started.getStringExtra("ARG_USER_NAME"));
                // The profile row also passes the signed-in user's name and the id the server
                // fixture gave that user.
                assertEquals("1", started.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void theMessagesAndPeopleScreensListWhatTheServerSends() throws Exception {
        // Signs in through the manager directly, so no form is involved; the screens below then
        // load as that user.
        appContext.forumManager.signIn("alice", "alice-pass");
        Intent intent = new Intent(appContext, ForumMessageActivity.class).putExtra("ARG_MODULE_ID", Forum.MODULE);
        ListView inbox = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get().listView;
        Wait.until(() -> inbox.getAdapter() != null);
        // Inbox rows are rendered as "sender: subject", in the order the server returns them.
        assertEquals("dave: Welcome", inbox.getAdapter().getItem(0));
        assertEquals("bob: Shared the aptitude book list", inbox.getAdapter().getItem(1));

        ListView people = Robolectric.buildActivity(ForumPeopleActivity.class, intent.setClass(appContext, ForumPeopleActivity.class)).setup().get().listView;
        Wait.until(() -> people.getAdapter() != null);
        // The people screen reuses the same intent with its class switched, so the module id
        // carries over.
        assertEquals(2, people.getAdapter().getCount());
        assertEquals("alice", people.getAdapter().getItem(0));
    }
}
