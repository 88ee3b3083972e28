/*
 * Shows one module's forum content as a paged list of topics, plus subscribed forums in Subscribed
 * mode, and loads each page off the main thread with LoadTopicsTask before adding its rows to
 * TopicAdapter. The arguments read in onActivityCreated pick the display mode, forum, user and
 * search query. The fragment and its tasks share pageIndex, hasMorePages and loading, and
 * scrolling to the last row starts the next page. Swipe refresh, the refresh menu item and a
 * successful new-topic result each clear the adapter, set pageIndex back to -1 and reload from
 * page 0. Tapping a forum row replaces a child fragment of the parent fragment, tapping a topic
 * row goes to the host activity through OnTopicSelectedListener, and the context menu toggles
 * subscription or shares a topic.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.common.BackgroundTask;
import app.core.common.BackgroundTask.TaskStatus;
import app.core.common.DimenHelper;
import app.core.common.MenuIconTinter;
import app.core.data.model.ForumSessionState;
import app.core.util.ColorHelper;
import app.core.util.ErrorLogger;
import app.constants.enums.DisplayMode;
import app.data.forum.ForumInfo;
import app.data.forum.ForumItem;
import app.data.forum.TopicInfo;
import app.service.ForumService;
import app.util.DateHelper;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.placement.papers.hub.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

// 线程或论坛列表
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onAttach from the host activity; selectTopic reports each chosen topic through it.
     */
    public OnTopicSelectedListener listener;

    public ApplicationContext appContext;
    /**
     * Non-null only when the host is MainActivity; onUpOrCancelMotionEvent hides and shows that
     * activity's toolbar through it.
     */
    public MainActivity mainActivity;
    public ObservableListView listView;
    public TextView emptyView;

    /**
     * Loading row at the end of the list. It is added while hasMorePages is true, removed by
     * LoadTopicsTask once the last page arrives, and added again by resetPaging.
     */
    public View footerView;
    /**
     * Blank spacer row that keeps the first item below the toolbar; it exists only when
     * headerCount is 1.
     */
    public View headerView;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bound to the looper of the thread that creates the fragment; onRefresh posts the delayed
     * spinner reset through it.
     */
    public final Handler handler = new Handler();

    public Module module;
    public ForumSessionState currentUser;

    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public FloatingActionButton fab;

    /**
     * Created by the first load that returns rows and kept in this field, so onActivityCreated can
     * attach it again to a rebuilt list view.
     */
    public TopicAdapter adapter;
    public long moduleId;
    public String userName;
    public String userId;
    public String searchQuery;
    /**
     * The scroll path starts a new load only after this task has finished, and the refresh paths
     * only when it is null or finished.
     */
    public LoadTopicsTask loadTask;
    /**
     * Becomes false when a page comes back shorter than pageSize, and in StartedBy and RepliedBy
     * modes, which load a single list. While false, onScroll requests nothing more.
     */
    public boolean hasMorePages = true;
    /**
     * Set by LoadTopicsTask.onPreExecute. While it is true, onScroll starts no further page.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter, where -1 means none. Each task loads pageIndex
     * + 1, and only onPostExecute advances the index. For example, after the first page is shown
     * the index is 0, so the next scroll loads page 1.
     */
    public int pageIndex = -1;
    /**
     * A page with fewer topics than this ends paging. Page 0 in Browse mode counts its sticky and
     * announcement topics too, so 15 plain topics plus 5 stickies make 20 and keep paging on.
     */
    public int pageSize = 20;
    /**
     * Number of header rows, either 0 or 1. A ListView position minus this value gives the adapter
     * position, and an adapter position plus it gives the list position back.
     */
    public int headerCount;
    public int extraItemCount = 0;
    public DisplayMode displayMode;
    public String forumId;
    /**
     * Set from the display mode in onCreateOptionsMenu. The scroll callbacks show and hide the
     * button only while this is true.
     */
    public boolean fabVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
        // Without this call, the fragment manager would not call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) mainActivity = (MainActivity)getActivity();
        // The cast requires the application object to be an ApplicationContext; every later use of
        // appContext depends on it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Moves both spinner positions down by the action bar height plus 50dp, so the spinner
        // appears below the toolbar and the spacer header. For example, a 168px bar plus 50dp at
        // density 3 (150px) adds 318px to each margin.
        int top = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int bottom = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressBarEndDistance = getActionBarHeight() + DimenHelper.dpToPx(getContext(), 50.0F);
        swipeRefreshLayout.setProgressViewOffset(false, top + progressBarEndDistance, bottom + progressBarEndDistance);
        // Both the list and the empty text are registered, so pull-to-refresh works whichever of
        // them is showing.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
        	swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
        	swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All of the setup runs in one try block. If any step throws, for instance because there
        // are no arguments or no view, the exception is logged and the remaining steps are
        // skipped.
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            module = appContext.database.getModule(moduleId);
            currentUser = appContext.forumManager.getSessionState(moduleId);

            // Chooses which forumManager loader LoadTopicsTask calls, and whether the new-topic
            // item and the FAB appear.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // The key is present only in Browse mode, as set by openForumFragment; in any other
            // mode forumId stays null.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();

            emptyView = view.findViewById(R.id.empty);

            listView = view.findViewById(R.id.list);

            headerCount = 0;
            // Only these two hosts draw a toolbar over the list. The spacer is the action bar
            // height plus 54dp under MainActivity, or plus 4dp under the search screen. With a
            // 56dp bar under MainActivity, the row is 110dp tall.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int toolbarHeight = (getActivity() instanceof MainActivity) ? 50 : 0;
                toolbarHeight += 4;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenHelper.dpToPx(appContext, toolbarHeight)));
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable view takes its own touches, so taps on the spacer are not treated as
                // list item taps.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Sends scroll gestures to onUpOrCancelMotionEvent, which hides or shows the FAB and
            // the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(R.id.float_action_button);

            try {
                // The theme supplies the colour as a string. If Color.parseColor rejects it, the
                // exception is only logged and the button keeps its default colours. The pressed
                // colour is the normal colour darkened by 0.2.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Applies whatever value fabVisible has at this point. onCreateOptionsMenu sets it
            // again from the display mode and shows or hides the button to match.
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Signed-out users are sent to sign in. Signed-in users open the new-topic
                    // screen with request code 4, which onActivityResult watches for in order to
                    // reload.
                    if (!currentUser.isSignedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(signInIntent);
                    } else {
                        Intent newThreadIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newThreadIntent.putExtra("ARG_MODULE_ID", moduleId);
                        newThreadIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newThreadIntent, 4);
                    }
                }
            });

            // Both views stay hidden until the first load decides whether rows or the empty text
            // should show; until then the progress bar fills the screen.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Needed so that a long press on a row calls onCreateContextMenu and, after that,
            // onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView positions include the header row. With one header, tapping position
                    // 3 opens adapter item 2.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.itemType == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        selectTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    // Fires when the last row, footer included, is on screen. For example, with a
                    // header, 20 items and a footer, totalItemCount is 22, and firstVisibleItem 15
                    // with 7 visible rows gives 22, so the next page loads.
                    if (hasMorePages && visibleItemCount > 0 && totalItemCount > 0) {
                        int thisItemcount = firstVisibleItem + visibleItemCount;
                        if (thisItemcount == totalItemCount && thisItemcount > 0 && !loading) {
                            // A load must already have finished. The first load is always started
                            // below, so loadTask is never null by the time the user scrolls.
                            if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView v, int state) {
                }
            });

            if (hasMorePages) {
                // Added as not selectable, so tapping the loading row does not reach the item
                // click listener.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When this instance already ran a load, for example when its view is rebuilt after
            // returning from a fragment that replaced it, the kept adapter is reused and nothing
            // is reloaded. A load that is still running attaches the adapter itself in
            // onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First display of this fragment instance: load page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnTopicSelectedListener. If it does not, the cast
            // fails and a ClassCastException is thrown, which stops the attach.
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context item selections are passed to every added fragment until one of them returns
        // true, so only the fragment the user can see acts on them.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                // Menu positions count the header rows, as in the item click listener.
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                    return true;
                } else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner always stops after one second. While the list is empty, the progress
        // bar shown by LoadTopicsTask.onPreExecute reports the actual load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        // A refresh while a load is still running does nothing beyond stopping the spinner.
        if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(moduleId);
            }

            // Emptying the adapter makes onPreExecute show the full-screen progress bar. Hiding
            // both views avoids showing stale rows or the empty text in the meantime.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // With pageIndex at -1 the task loads page 0, which brings sticky and announcement
            // topics in Browse mode and subscribed forums in Subscribed mode.
            pageIndex = -1;
            resetPaging();
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /** After a refresh, paging goes on to the end again, with its footer. */
    public final void resetPaging() {
        // Setting this to true lets onScroll request pages again, and the footer shows them
        // loading.
        hasMorePages = true;
        // The footer is added only when none is attached. onPostExecute removed it if the last
        // page had arrived, and this check stops a second footer from being added when refresh
        // happens mid-paging.
        if (listView.getFooterViewsCount() == 0) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
            listView.addFooterView(footerView, null, false);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the SearchView to its default behaviour, showing suggestions,
        // while the user types.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // launch search page
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear its text and collapse as usual.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Converts the long-pressed list position into an adapter position, the same way the
            // click listener does. The topic title becomes the menu header when there is one.
            ForumItem item = adapter.getItem(info.position - headerCount);
            String topicname = item.title;
            if (topicname != null) {
                menu.setHeaderTitle(topicname);
            }

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);

            // Subscribing needs a signed-in user, so the toggle is hidden otherwise; sharing is
            // offered to everyone.
            if (!currentUser.isSignedIn()) {
                subscribe.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
           
            int mode = appContext.settings.getSearchMode();
            if (mode == 1) {
                searchMenuItem.setVisible(true);
            }


            // The block below sets visibility in every case. Search is hidden for signed-out users
            // unless guests may search. Otherwise it is kept only under MainActivity, the one host
            // where the SearchView is connected to this fragment.
            if (!currentUser.isSignedIn() && !currentUser.canGuestSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThread = menu.findItem(R.id.menu_new_thread);

            // Posting needs a target forum, which only Browse mode has, so the new-topic item and
            // the FAB show only in that mode.
            newThread.setVisible(displayMode == DisplayMode.Browse);
            fabVisible = (displayMode == DisplayMode.Browse);
            if (fabVisible) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // When white contrasts with the action bar colour, the icons are tinted white;
            // otherwise they are tinted grey600.
            if (ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refresh, com.just.agentweb.R.color.white);
				newThread.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThread, com.just.agentweb.R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
				refresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refresh, R.color.grey600);
				newThread.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThread, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The options-menu copy of the subscribe toggle always stays hidden; subscribing is
            // done from the row context menu.
            subscribeItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again every time the menu is prepared.
        refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {
            // Does the same reset as onRefresh, without the swipe spinner, and only when no load
            // is running.
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscriptionCache(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                resetPaging();
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } else if (item.getItemId() == R.id.menu_new_thread) {
            if (!currentUser.isSignedIn()) {
                Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(signInIntent);
            } else {
                Intent newThreadIntent = new Intent(appContext, ForumNewTopicActivity.class);
                newThreadIntent.putExtra("ARG_MODULE_ID", moduleId);
                newThreadIntent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(newThreadIntent, 4);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Reloads from page 0 only when the new-topic screen, started with request code 4, returns
        // RESULT_FIRST_USER. Any other result leaves the list as it is.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;
            resetPaging();
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        appContext.tracker.trackView("FeedArticleView");

        // An optional search field in the host's app bar. Tapping it opens the menu's SearchView,
        // and it is shown only when the search mode setting is 2.
        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();

                }
            });

            if (appContext.settings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }
        // Makes this fragment's options menu items visible again whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // Scrolling up hides the FAB and scrolling down shows it again, but only in modes where
        // fabVisible is true.
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
            // MainActivity's toolbar and the media player are hidden and shown together. Checking
            // isToolbarShown first avoids repeated hide or show calls on every gesture.
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.mediaManager.hidePlayer();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null, true);
                    appContext.mediaManager.showPlayer();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
		super.onDestroy();
	}

    public int getActionBarHeight() {
        // Calculate ActionBar height
        int actionBarHeight = 0;
        // tv is freshly created, so tv.data is 0 here. The call reads the actionBarSize attribute
        // from the activity's theme and gives -1 if that attribute has no value.
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};

        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    public final void showProgressBar() {
        try {
            // Without a view, getView returns null; the resulting exception is only logged.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    public final void hideProgressBar() {
        try {
            // Fades the bar out, and HideProgressListener then sets it to GONE when the fade ends.
            // Nothing happens once the view is gone.
            if (getView() != null) {

                ProgressBar progress = getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    public final void openForum(int pos) {
        try {
            ForumItem item = adapter.getItem(pos);

            // openForum always passes "-1" as the previous forum id.
            openForumFragment(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void openForumFragment(Long moduleId, String forumId, String oldForumId) {
        try {
            ForumSessionState userInfo = appContext.forumManager.getSessionState(moduleId);
            ForumInfo subForum = appContext.forumManager.getForum(moduleId, forumId);
            // Forums the manager cannot find are ignored, and no navigation happens.
            if (null == subForum) return;
            // true while no forum lists this one as its parent
            boolean isLeaf = true;
            // A non-category forum is a leaf when no forum in the session's list names it as
            // parent. For example, forum "7" is not a leaf if any forum has parentId "7", and so
            // it opens in ForumBrowseFragment rather than as a topic list.
            if (!subForum.isCategory) {
                for (ForumInfo f : userInfo.forums) {
                    if (f.parentId.equals(forumId)) {
                        isLeaf = false;
                        break;
                    }
                }
            }

            // Leaf forums, which hold only topics, open a new ForumTopicFragment in Browse mode.
            // Categories and forums with sub-forums open ForumBrowseFragment.
            if ((subForum.isCategory == false && isLeaf == true) || oldForumId == forumId) {
                // go to topic list and hide current topic list
                Fragment frag = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                frag.setArguments(args);

                // Uses the parent fragment's child manager, so this fragment must be nested inside
                // a parent fragment. If it is not, getParentFragment returns null and the
                // exception is logged. The back stack entry lets Back return here, and
                // commitAllowingStateLoss does not throw when state has already been saved.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");

                // Add this transaction to the back stack
                transaction.addToBackStack("ForumTopicFragment");
                // fragment open transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Commit the transaction
                transaction.commitAllowingStateLoss();
            } else {
                // go to forum browse and hide current topic list
                Fragment frag = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // ForumBrowseFragment reads differently named argument keys than this fragment
                // does.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                frag.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");

                // Add this transaction to the back stack
                transaction.addToBackStack("ForumBrowseFragment");
                // fragment open transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Commit the transaction
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void selectTopic(int pos) {
        try {
            ForumItem item = adapter.getItem(pos);
            if (item == null) return;
            if (item.itemType != ForumItem.ItemType.Topic) return;
            // The chosen item is stored in the shared forumState before the listener runs, so
            // whatever screen the listener opens can read it from there. Forum rows and missing
            // items are ignored.
            appContext.forumState.selectedItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleSubscribe(int position) {
        try {
            ForumItem i = adapter.getItem(position);
            // The subscribe icon flips at once, before the request is made. Adding headerCount
            // back turns the adapter position into the list position that getVisibleChildView
            // expects.
            if (i.isSubscribed) {
                getVisibleChildView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getVisibleChildView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }
    
    /**
     * Runs one subscribe or unsubscribe request for the topic at the given adapter position and
     * reports a failure as a toast.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        public int position;
        public ForumItem item;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            // The progress bar is shown before the item checks, so it appears even for a task that
            // cancels itself below.
            showProgressBar();
            
            try {
                item = adapter.getItem(position);

                // Forum rows and missing items cannot be subscribed to, so the task cancels
                // without sending a request.
                if (item == null) {
                    cancel(false);
                    return;
                }

                if (item.itemType != ForumItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                // Flips item.isSubscribed before calling the manager, so the adapter reflects the
                // new state. onPostExecute only shows a message when the result is null or reports
                // failure, and leaves the flag as set here.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {

                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            
            hideProgressBar();
            
            // A null result means the request threw. That case, and a failure result with no
            // message, both show the standard error text.
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void shareTopic(int position) {
        try {
            ForumItem i = adapter.getItem(position);
            if (i == null) return;
            if (i.itemType != ForumItem.ItemType.Topic) return;

            // The shared text is the topic title, a blank line, and the URL built from the current
            // session and the topic's ids.
            String url = ForumService.buildTopicUrl(currentUser, i.topicId, i.title, i.forumId, i.isAnnouncement);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, i.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, i.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Loads page pageIndex + 1 for the current display mode, then turns topics and forums into
     * ForumItem rows, adds them to the adapter, and updates paging state and which view shows.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> topics;
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> announcementTopics;
        /**
         * Filled only in Subscribed mode on page 0, where forums are listed above the topics.
         */
        public List<ForumInfo> forums;
        public String errorMessage;
        /**
         * Stays true except in StartedBy and RepliedBy modes, where it holds the list result's
         * success flag. When it is false, onPostExecute shows errorMessage and adds nothing.
         */
        public boolean hasMore = true;

        @Override
        public void onPreExecute() {
            loading = true;

            // The full-screen bar shows only while the list is empty; later pages use the footer
            // row instead.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }

        }

        @Override
        public Boolean doInBackground(Void... arg0) {
           
            try {
                // Reads the next page number without changing pageIndex, which only onPostExecute
                // advances after a page has arrived.
                int pageIndexToLoad = pageIndex + 1;
                // Config and user info are loaded only when the session state still lacks them.
                // Before user info is loaded, a guest name and signature from settings are set if
                // the manager has no guest identity yet.
                if (currentUser.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (currentUser.userInfo == null) {
                    if (!appContext.forumManager.hasGuestIdentity()) {
                        String guestName = appContext.settings.getGuestName(currentUser);
                        String guestSignature = appContext.settings.getGuestSignature(currentUser);
                        appContext.forumManager.setGuestIdentity(guestName, guestSignature);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    // Page 0 of a forum also fetches the "TOP" and "ANN" lists with the same page
                    // size; onPostExecute puts them at the head of the list.
                    if (pageIndexToLoad == 0) {
                        // load sticky topics
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndexToLoad, pageSize, "TOP");

                        // load announcement topics
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndexToLoad, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndexToLoad, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndexToLoad, pageSize);
                    if (pageIndexToLoad == 0) {
                        // Subscribed forums are refreshed and read only with the first page, so
                        // they appear once, above the topics.
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndexToLoad, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndexToLoad, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, pageIndexToLoad, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These modes load one unpaged list. A failed result takes the hasMore ==
                    // false branch and shows its message, and hasMorePages is cleared so that
                    // scrolling stops requesting pages.
                    ForumService.ListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        hasMore = result.success;
                        errorMessage = result.message;
                    }
                    hasMorePages = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        hasMore = result.success;
                        errorMessage = result.message;
                    }
                    hasMorePages = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndexToLoad, pageSize, searchQuery);
                }
            } catch (Exception ex) {

                ErrorLogger.log(ex);
                // Any exception becomes a false result, which onPostExecute reports with the
                // standard error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {

           
            try {
                // The fragment may have been detached while the request ran; its views can no
                // longer be used then.
                if (!isAdded()) {
                    return;
                }

                // Nothing from this result is added. The message is shown if there is one, and the
                // list or the empty text is shown depending on whether earlier rows exist.
                if (hasMore == false) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                } else if (result != null && result) {
                    // If nothing came back at all, pageIndex does not advance, and the empty view
                    // is shown unless earlier pages are there: those stay, and scrolling tries again.
                    if (topics == null && forums == null) {
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        loading = false;
                        hideProgressBar();
                    } else {
                        // Subscribed forums can come back without the topics.
                        if (topics == null) topics = new ArrayList<TopicInfo>();
                        // The only place where pageIndex advances, so a failed or empty load
                        // leaves the same page to be requested again.
                        pageIndex++;

                        if (pageIndex == 0) {
                            // insert sticky topics
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (TopicInfo t : stickyTopics) {
                                    if (t.isDeleted) continue;
                                    t.isSticky = true;
                                    topics.add(0, t);
                                }
                            }

                            // insert announcement topics
                            if (announcementTopics != null && announcementTopics.size() > 0) {
                                for (TopicInfo t : announcementTopics) {
                                    if (t.isDeleted) continue;
                                    t.isAnnouncement = true;
                                    topics.add(0, t);
                                }
                            }
                        }

                        List<ForumItem> items = new ArrayList<ForumItem>();

                        // Forum rows go first, then topic rows, in the order in which the topics
                        // list now stands.
                        if (forums != null && forums.size() > 0) {
                            for (ForumInfo f : forums) {
                                ForumItem i = new ForumItem();
                                i.itemType = ForumItem.ItemType.Forum;
                                i.forumId = f.id;
                                i.forumName = f.name;
                                i.forumDescription = f.description;
                                i.hasNewPost = f.hasNewPost;
                                i.forumUrl = f.url;
                                items.add(i);
                            }
                        }

                        for (TopicInfo t : topics) {
                            ForumItem i = new ForumItem();
                            i.itemType = ForumItem.ItemType.Topic;
                            i.forumId = t.forumId;
                            i.topicId = t.topicId;
                            i.title = t.title;
                            i.isSticky = t.isSticky;
                            i.isAnnouncement = t.isAnnouncement;
                            i.isClosed = t.isClosed;
                            i.isDeleted = t.isDeleted;
                            i.replyCount = t.replyCount;
                            i.hasNewPost = t.hasNewPost;
                            i.viewCount = t.viewCount;
                            i.authorName = t.authorName;
                            i.displayName = t.displayName;
                            i.authorLoginName = t.authorLoginName;
                            i.likeCount = t.likeCount;
                            i.lastReplyTime = t.lastReplyTime;
                            i.postTime = t.postTime;
                            i.shortContent = t.shortContent;
                            i.avatarUrl = t.avatarUrl;
                            i.isSubscribed = t.isSubscribed;
                            i.canEdit = t.canEdit;
                            i.canDelete = t.canDelete;
                            i.canClose = t.canClose;
                            i.canMove = t.canMove;
                            i.canStick = t.canStick;
                            i.canApprove = t.canApprove;
                            i.isApproved = t.isApproved;
                            i.prefix = t.prefix;

                            items.add(i);
                        }

                        // adapter is null, create a new one
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);

                        } else {
                            // Later pages are appended. The adapter is attached again when the
                            // current list view has none, as happens after the view has been
                            // rebuilt.
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // A short page means the server has nothing further. On page 0 the count
                        // includes the inserted sticky and announcement topics.
                        if (topics.size() < pageSize) {
                            hasMorePages = false;
                        }
                        if (!hasMorePages) {
                            // Removing the footer keeps the loading row from showing once there is
                            // nothing more to load.
                            listView.removeFooterView(footerView);
                        }

                        if (adapter != null && adapter.getCount() != 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // On the first page, the list scrolls to the first row below the spacer
                        // header.
                        if (pageIndex == 0) listView.setSelectionAfterHeaderView();
                        loading = false;
                        hideProgressBar();
                    }
                } else {
                    // Failed loads show the standard error text and keep pageIndex as it was.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Pages already shown stay, and scrolling to the end tries the failed one again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Binds forum rows to the forum browse card layouts and topic rows to layoutResId, using the
     * fragment's currentUser to pick dimmed or normal colours.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {

        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public TopicAdapter(Context context, int resource, List<ForumItem> objects, int layoutResourceId) {
            super(context, resource, objects);

            appContext = (ApplicationContext) context.getApplicationContext();
            layoutResId = layoutResourceId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle forum rows and topic rows separately.
            // getItemViewType returns the ItemType ordinal, so every item type shown must have
            // ordinal 0 or 1.
            return 2;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Reads items through the fragment's adapter field, which refers to this instance once
            // it has been created and assigned. ListView asks for view types only after
            // setAdapter, which comes after that assignment.
            ForumItem item = adapter.getItem(position);
            return item.itemType.ordinal();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
  
            View view = convertView;
        
            int type = getItemViewType(position);
            if (type == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    // A recycled convertView always comes from the same view type, so its tag
                    // holds a ViewHolder filled for that kind of row.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.icon = view.findViewById(com.just.agentweb.R.id.icon);
                        holder.title = view.findViewById(com.just.agentweb.R.id.title);

                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) convertView.getTag();
                    }
        	
        		 	ForumItem f = adapter.getItem(position);

                    holder.title.setText(f.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // When the forum supports unread status, the user is signed in, and the
                        // forum has no new posts, the title and icon use the dimmer footer colour.
                        // In every other case they use the title colour.
                        if (currentUser.supportsUnreadStatus() && currentUser.isSignedIn() && !f.hasNewPost) {
                            holder.title.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_dark_footer)
                            );

                            holder.icon.setColorFilter(
                                    appContext.getResources().getColor(R.color.theme_dark_footer)
                            );
                        } else {
                            holder.title.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_dark_title)
                            );

                            holder.icon.setColorFilter(
                                    appContext.getResources().getColor(R.color.theme_dark_title)
                            );
                        }
                    } else {
                        if (currentUser.supportsUnreadStatus() && currentUser.isSignedIn() && !f.hasNewPost) {
                            holder.title.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_footer)
                            );

                            holder.icon.setColorFilter(
                                    appContext.getResources().getColor(R.color.theme_light_footer)
                            );
                        } else {
                            holder.title.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_title)
                            );

                            holder.icon.setColorFilter(
                                    appContext.getResources().getColor(R.color.theme_light_title)
                            );
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;

                    if (convertView == null) {

                        view = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = view.findViewById(R.id.topictitle);
                        holder.replyCount = view.findViewById(R.id.reply_num);
                        holder.replyIcon = view.findViewById(R.id.reply_icon);
                        holder.firstBreaker = view.findViewById(R.id.breaker);
                        holder.likeCount = view.findViewById(R.id.like_num);
                        holder.likeIcon = view.findViewById(R.id.like_icon);
                        holder.thirdBreaker = view.findViewById(R.id.breaker3);
                        holder.viewCount = view.findViewById(R.id.view_num);
                        holder.viewIcon = view.findViewById(R.id.view_icon);
                        holder.secondBreaker = view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = view.findViewById(R.id.subscribe_icon);
                        holder.authorView = view.findViewById(R.id.topicauthor);
                        holder.shortContent = view.findViewById(R.id.shortcontent);
                        holder.timeView = view.findViewById(R.id.topictime);
                        holder.userIcon = view.findViewById(R.id.usericon);
                        holder.stickyIcon = view.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = view.findViewById(R.id.topic_ann);
                        holder.closeIcon = view.findViewById(R.id.close);
                        holder.forumTitleLayout = view.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = view.findViewById(R.id.forumtitle);


                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) convertView.getTag();
                    }


                    ForumItem t = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Topic titles follow the same unread rule as forum rows, so topics
                        // without new posts look dimmer for signed-in users.
                        if (currentUser.supportsUnreadStatus() && currentUser.isSignedIn() && !t.hasNewPost) {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_dark_footer)
                            );
                        } else {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_dark_title)
                            );
                        }
                    } else {
                        if (currentUser.supportsUnreadStatus() && currentUser.isSignedIn() && !t.hasNewPost) {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_footer)
                            );
                        } else {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_title)
                            );
                        }
                    }

                    // The strike-through flag is set or cleared every time, because a recycled row
                    // may still carry it from a deleted topic.
                    if (t.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(t.title);

                    if (appContext.themeManager.isDarkTheme()) {

                        holder.authorView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );

                        holder.replyCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );

                        holder.viewCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );

                        holder.likeCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );

                        holder.timeView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );

                        holder.shortContent.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer)
                        );
                    } else {
                        holder.authorView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );

                        holder.replyCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );

                        holder.likeCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );

                        holder.viewCount.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );

                        holder.timeView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );

                        holder.shortContent.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer)
                        );
                    }

                    // The author is the first non-null value among authorName, displayName and
                    // authorLoginName. If all three are null, the text is cleared so a recycled
                    // row does not keep an old name.
                    String author = t.authorName;
                    if (author == null) author = t.displayName;
                    if (author == null) author = t.authorLoginName;
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    // Each count and its icon are shown only when the count is above zero. A zero
                    // hides both, and for likes the third breaker is hidden as well.
                    if (t.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(t.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (t.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(t.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (t.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(t.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.thirdBreaker.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.thirdBreaker.setVisibility(View.GONE);
                    }

                    // Uses the last reply time, or the post time when there has been no reply. A
                    // date from today shows only its time, and any other date shows its date, both
                    // in the device's default time zone.
                    Date pubDate = t.lastReplyTime;
                    if (pubDate == null) {
                        pubDate = t.postTime;
                    }
                    if (pubDate != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(pubDate, new Date())) {
                            holder.timeView.setText(DateHelper.formatTime(appContext, pubDate, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateHelper.formatDate(appContext, pubDate, TimeZone.getDefault()));
                        }
                    } else {
                        // Without any date, the time view stays visible with empty text, so the
                        // breaker count below still counts it.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (t.shortContent != null && t.shortContent.length() > 0) {
                        holder.shortContent.setText(t.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded by the SimpleDraweeView. Otherwise a
                    // default avatar chosen by theme is shown.
                    if (t.avatarUrl != null && t.avatarUrl.length() > 0) {
                        Uri imageUri = Uri.parse(t.avatarUrl);
                        holder.userIcon.setImageURI(imageUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (t.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (t.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (t.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both breakers are reset, then shown again according to how many of replies,
                    // views and time are visible. Three visible fields show both breakers. For
                    // example, 5 replies, 0 views and a date give a count of 2, which shows only
                    // the second breaker, and a count of 1 shows neither.
                    holder.firstBreaker.setVisibility(View.GONE);
                    holder.secondBreaker.setVisibility(View.GONE);

                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        holder.firstBreaker.setVisibility(View.VISIBLE);
                        holder.secondBreaker.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.firstBreaker.setVisibility(View.VISIBLE);
                            holder.secondBreaker.setVisibility(View.GONE);
                        } else {
                            holder.firstBreaker.setVisibility(View.GONE);
                            holder.secondBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    if (t.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return view;
        }

    }

    /**
     * One holder class serves both row types. Forum rows fill only title and icon, and topic rows
     * fill the remaining fields.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public TextView topicTitle;
        public TextView replyCount;
        public ImageView replyIcon;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView firstBreaker;
        public ImageView thirdBreaker;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView secondBreaker;
        public ImageView subscribeIcon;
        public TextView authorView;
        public TextView shortContent;
        public TextView timeView;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
    }

    /**
     * An Animation changes only how the bar is drawn. Setting GONE when the fade ends keeps the
     * bar hidden afterwards.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public final void setupSearchView() {
        try {
            // Text alignment and direction follow the locale, so right-to-left languages start
            // typing from the right.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                // Searchable metadata is looked up for the host activity, so the SearchView uses
                // that activity's search configuration. The fragment listens for submit and close
                // events itself.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);

            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes a ListView position, header included, and returns the matching on-screen child, or
     * null when that row is scrolled out of view. For example, with first visible position 10,
     * position 12 returns child 2.
     */
    public final View getVisibleChildView(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            } else {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return null;
    }
    
    /**
     * Implemented by the host activity and called by selectTopic with the module, forum and topic
     * ids of the topic the user chose.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }
}
