/*
 * Shows a forum account screen for one module as two cards: account actions that depend on sign-in
 * state, and forum-wide pages. onActivityCreated reads the module id, fetches the module's shared
 * session state, hides both cards and starts AccountLoadTask. That task fills in missing config
 * and account data in the background, then on the UI thread builds fresh cards from the session
 * state and fades out the progress bar. Refresh, a result with request code 111, and sign-out
 * outside MainActivity all repeat this load. Card items carry string keys that their click
 * listeners map to forum activities, each started with the module id.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.placement.papers.hub.R;

import app.core.data.model.ForumSessionState;
import app.core.util.ColorHelper;
import app.core.util.ErrorLogger;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own query and close listener, so setupSearchView wires the search view's
 * events back into onQueryTextSubmit, onQueryTextChange and onClose here.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public ApplicationContext appContext;
    /**
     * Session state for this module, fetched once in onActivityCreated; the menu, both cards and
     * the load task all read this same object, and sign-out clears its account field directly.
     */
    public ForumSessionState accountData;
    /**
     * Holds the most recently started load; only the refresh menu path checks its status before
     * starting another, while the other paths replace it unconditionally.
     */
    public AccountLoadTask loadTask;
    /**
     * Taken from the ARG_MODULE_ID argument and passed to every forumManager call and every
     * activity this fragment starts.
     */
    public long moduleId;
    public SearchView searchView;
    /**
     * Stays null until the options menu is created, which is why onQueryTextSubmit checks it
     * before collapsing.
     */
    public MenuItem searchItem = null;
    /**
     * Both card views are looked up in the host activity's view hierarchy rather than in the
     * fragment's own view.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragment setup
        setHasOptionsMenu(true);
        // Every inner class reaches the forum manager, settings, theme manager and activity
        // launching through this application context.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument yields module id
        // 0 rather than an exception.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        accountData = appContext.forumManager.getSessionState(moduleId);

        // setup card
        accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until AccountLoadTask.onPostExecute has attached content and made
        // them visible.
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // start background loading of items
        loadTask = new AccountLoadTask();
        // Starting the load here is safe for showProgressBar in onPreExecute, because
        // onActivityCreated runs after onCreateView, so getView() already returns the inflated
        // layout.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; any other result reaching this fragment is
        // ignored.
        if (requestCode == 111) {
            loadTask = new AccountLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts are expected to contain the R.id.progress view that showProgressBar and
        // fadeOutProgress look up.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // inflate menu
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // get items
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search appears only when guests may search or the user is signed in, and only inside
            // MainActivity; in every other case the item is hidden and no search view is set up.
            if ((accountData.canGuestSearch() || accountData.isSignedIn()) && getActivity() instanceof MainActivity) {
                // show searchItem
                searchItem.setVisible(true);

                // get views
                searchView = (SearchView) searchItem.getActionView();

                // setup SearchView
                setupSearchView();

                // The tint follows the action bar's contrast colour. A dark bar whose contrast
                // colour is white gets white icons; any other contrast colour gets grey600 icons.
                if (ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
                }
            } else {
                // hide searchItem
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            // Any failure while configuring the menu is logged, leaving the menu as inflated so
            // far.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A refresh pressed while a load is still running does nothing. The super call's
            // result is returned, so the item is not reported as consumed here.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new AccountLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the options menu visible again each time the fragment resumes.
        setMenuVisibility(true);

    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour of clearing and iconifying
        // the field.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The raw query and module id go to the search activity, which is started from the
        // application context.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing the expanded action view returns the toolbar to its icon state once the query
        // has been handed off.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        // Returning true marks the query as handled, so SearchView does not also launch its own
        // searchable intent configured in setupSearchView.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text-change handling, such as suggestions, to SearchView's
        // default behaviour.
        return false;
    }

    /**
     * Expects searchView to be set already; onCreateOptionsMenu calls this right after taking the
     * item's action view. Iconified by default, the view shows as the magnify icon until tapped. A
     * failure part-way is logged and leaves the view partly configured.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Without a SearchManager the searchable info is skipped, but the listeners below are
            // still attached.
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Used after sign-out to refresh the module's session and persist the session state off the UI
     * thread.
     */
    public class AccountRefreshTask extends BackgroundTask<Void, Void, Void> {
        public boolean refreshed;

        @Override
        public Void doInBackground(Void... params) {
            refreshed = appContext.forumManager.refreshSession(moduleId);

            // The state is saved whether or not refreshSession reported success.
            appContext.forumManager.saveSessionState();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Void result) {
            // The only work after completion is the attachment check, so no views are touched
            // here.
            try {
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Loads whatever session data is missing, then rebuilds both cards on the UI thread.
     */
    public class AccountLoadTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // show progress bar
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // load the config when missing
                if (accountData.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                // load the account when missing
                if (accountData.account == null) {
                    // Signing in happens only without an existing forumManager session, using the
                    // stored credentials; after sign-out those stored values have been set to
                    // null.
                    if (!appContext.forumManager.hasSession()) {
                        // get stored username/password
                        String username = appContext.settings.getForumUserName(accountData);
                        String password = appContext.settings.getForumPassword(accountData);

                        // sign in
                        appContext.forumManager.signIn(username, password);
                    }

                    // account refresh
                    appContext.forumManager.loadAccount(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // onPostExecute builds the cards whatever this value is, so a failed load still
                // shows cards drawn from whatever state accountData holds.
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The background work can outlive the fragment; stopping here avoids getString and
            // view access on a detached fragment.
            if (!isAdded()) {
                return;
            }

            // account

            // create the card
            AccountCard accountCardData = new AccountCard(appContext);
            accountCardData.init();

            // set the card
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardData);
            } else {
                accountCard.replaceCard(accountCardData);
            }
            // enable the card
            accountCard.setVisibility(View.VISIBLE);


            // forum

            // create the card
            ForumSectionCard forumCardData = new ForumSectionCard(appContext);
            // Built the same way as the account card, so its items reflect the people and
            // statistics flags as they stand now.
            forumCardData.init();

            // set the card
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCardData);
            } else {
                forumCard.replaceCard(forumCardData);
            }


            // enable the card
            forumCard.setVisibility(View.VISIBLE);

            // hide progress bar
            fadeOutProgress();
        }
    }


    /**
     * Before the view exists, getView() is null and the resulting exception is caught and logged.
     */
    public final void showProgressBar() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The bar is set to GONE only when the fade animation ends, through ProgressHideListener, so
     * it fades out instead of vanishing at once.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progress = getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given progress bar once the fade-out animation has finished.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Account card whose header and items depend on the sign-in state in accountData.
     */
    public class AccountCard extends CardWithList {
        public List<ListObject> items;

        public AccountCard(Context context) {
            super(context);

        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(getContext());
            // The user name and avatar are shown only when signed in with a non-empty name;
            // otherwise avatarUrl stays null, so AccountHeader draws the themed default avatar.
            if (accountData.isSignedIn() && !TextUtils.isEmpty(accountData.account.userName)) {
                header.setTitle(accountData.account.userName);
                header.avatarUrl = accountData.account.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Signed-out and signed-in items are mutually exclusive. Signed out with sign-up
            // enabled gives [SIGNIN, SIGNUP]; signed in with messages on and conversations off
            // gives [MESSAGE, PROFILE, SIGNOUT]. The list always has at least one item, SIGNIN or
            // PROFILE and SIGNOUT.
            items = new ArrayList<ListObject>();

            if (!accountData.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_in);
                item.key = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (!accountData.isSignedIn() && accountData.isSignUpEnabled()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_up);
                item.key = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isSignedIn() && accountData.isMessageEnabled()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.messages);
                item.key = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (accountData.isSignedIn() && accountData.isConversationEnabled()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.conversations);
                item.key = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (accountData.isSignedIn()) {
                // create item
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.profile);
                item.key = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_out);
                item.key = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public int getChildLayoutId() {
            // Both cards share this row layout, chosen by the current theme.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // The row layout must provide row_label, row_value and icon views.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            AccountItem item = (AccountItem) object;
            label.setText(item.label);
            // initChildren leaves value unassigned, so the value view shows empty text.
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Tinting the icon with the value view's text colour lets it follow the theme without
            // separate icon resources.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        public class AccountItem extends DefaultListObject {
            public int iconRes;
            public String label;
            public String value;
            public String key;

            /**
             * Each item registers its own click listener as soon as it is constructed.
             */
            public AccountItem(Card card) {
                super(card);
                addClickListener();
            }

            public final void addClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Clicks are dispatched on the key string, so keys here must match those
                        // set in initChildren; a key matching no branch does nothing.
                        AccountItem item = (AccountItem) object;

                        if (item.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Sign-in is checked again at click time, since the state may have
                            // changed after the card was built.
                            if (accountData.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", accountData.account.userName);
                                intent.putExtra("ARG_USER_ID", accountData.account.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are launched through the host activity with
                            // request codes 3 and 7.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // A confirmation dialog comes first; choosing no dismisses it with
                            // nothing changed.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clearing the account makes the next AccountLoadTask
                                            // take its account-loading branch, which then reads
                                            // the stored credentials just set to null.
                                            accountData.account = null;
                                            appContext.settings.setForumUserName(accountData, null);
                                            appContext.settings.setForumPassword(accountData, null);

                                            // The refresh task runs on its own, independently of
                                            // the reload started below.
                                            new AccountRefreshTask().execute();

                                            // Another host rebuilds the cards in place.
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                            } else {
                                                loadTask = new AccountLoadTask();
                                                loadTask.execute();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Card header that shows the signed-in user's avatar, or a themed default avatar when
         * there is no URL.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * setOldController lets Fresco reuse the previous controller, and animated avatars
             * stay still because auto-play is off.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // set header
                if (view != null) {
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);

                    if (iconView != null) {
                        try {
                            // An empty or null avatarUrl selects the default avatar resource for
                            // the current theme; otherwise the URL is parsed and loaded, and any
                            // exception is logged.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                                } else {
                                    iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                                }
                            } else {
                                iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // mTitle is the value passed to setTitle in initCardHeader, drawn here in the
                    // theme's title colour.
                    TextView titleTextView = view.findViewById(R.id.card_header_title);

                    if (titleTextView != null) {
                        titleTextView.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    }

    /**
     * Forum card listing the people and statistics pages as the session state allows.
     */
    public class ForumSectionCard extends CardWithList {
        public List<ListObject> items;

        public ForumSectionCard(Context context) {
            super(context);

        }

        @Override
        public CardHeader initCardHeader() {
            ForumSectionHeader header = new ForumSectionHeader(getContext());
            // The title is always the fixed forum string, regardless of sign-in state.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // With both flags on the order is [PEOPLE, STATISTICS]; with both off the list is
            // empty and the card shows only its header.
            items = new ArrayList<ListObject>();

            if (accountData.isPeopleEnabled()) {
                // create item
                ForumSectionItem item = new ForumSectionItem(this);
                item.label = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isStatisticsEnabled()) {
                // create item
                ForumSectionItem item = new ForumSectionItem(this);
                item.label = getString(R.string.statistics);
                item.key = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public int getChildLayoutId() {
            // Same themed row layout as the account card, so setupChildView relies on the same
            // view ids.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // Same binding as the account card: value is unassigned, and the icon takes the value
            // view's text colour.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            ForumSectionItem item = (ForumSectionItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        public class ForumSectionItem extends DefaultListObject {
            public int iconRes;
            public String label;
            public String value;
            public String key;

            /**
             * The click listener is attached at construction, just as AccountItem does.
             */
            public ForumSectionItem(Card card) {
                super(card);
                addClickListener();
            }

            public final void addClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Keys must match those set in initChildren; any other key is ignored.
                        ForumSectionItem item = (ForumSectionItem) object;

                        if (item.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);

                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for the forum card; initCardHeader sets no avatarUrl, so the icon view is hidden.
         */
        public class ForumSectionHeader extends CardHeader {
            public String avatarUrl;

            public ForumSectionHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // set header
                if (view != null) {
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);

                    // A missing icon view is skipped, and the title is still set below.
                    if (iconView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            try {
                                iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView titleTextView = view.findViewById(R.id.card_header_title);

                    if (titleTextView != null) {
                        // The title text and its theme colour are set exactly as in AccountHeader.
                        titleTextView.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    }
}
