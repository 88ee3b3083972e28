package app.feed.article;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.placement.papers.hub.R;

import app.core.common.BackgroundTask;
import app.core.common.DimenHelper;
import app.core.common.MenuIconTinter;
import app.core.common.TitleHelper;
import app.core.dialog.ThemedBottomSheetDialog;
import app.core.dialog.ToolbarListener;
import app.core.json.FeedGroupData;
import app.core.parser.feed.AtomParser;
import app.core.parser.feed.FeedParseResult;
import app.core.parser.feed.RdfParser;
import app.core.parser.feed.RssParser;
import app.core.receiver.DownloadReceiver;
import app.core.receiver.FragmentCallbacks;
import app.core.state.AppTypes.DisplayType;
import app.core.state.AppTypes.ViewType;
import app.core.storage.ConfigHelper;
import app.core.ui.adapter.FeedItemAdapter;
import app.core.util.ColorHelper;
import app.core.util.ErrorLogger;
import app.widget.sheet.menu.BottomSheetMenuView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for the search view, its suggestions, swipe refresh, the recycler
 * scroll callbacks and the layout dialog, so all of these callbacks work directly on the
 * fragment's fields.
 */
public class FeedArticleListFragment extends Fragment
        implements FragmentCallbacks, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
        ToolbarListener, PlaybackSpeedDialog.LayoutChangeListener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Holds the SyncStateTask in flight. reloadItems starts another only when this is null or the
     * task has finished, and a normal onPostExecute sets it back to null.
     */
    public SyncStateTask syncTaskRef;
    /**
     * The host activity, cast in onAttach. openArticle hands it the row list and the paging state
     * when an article is tapped.
     */
    public ArticleListListener listener;
    /**
     * Replaced only by setupLayout when reset is set, and it owns the row list, null header and
     * placeholder rows included. Setting it to null while also detaching it from the view, as
     * showSortDialog does, makes the next ReloadListTask build a new adapter instead of calling
     * setItems.
     */
    public FeedItemAdapter adapter;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public DisplayType displayType;
    /**
     * Read from the ModuleId argument. It selects module in ReloadListTask, scopes module queries
     * and module sync, decides whether the layout menu is offered, and is passed on to search
     * results.
     */
    public Long moduleId = null;
    /**
     * Set only for the Preview display type. ReloadListTask parses the link as a feed, the title
     * names the preview feed and the toolbar, and the first image, if there is one, becomes the
     * feed image.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public RelativeLayout tabFrame;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    /**
     * Used by onRefresh to switch the swipe spinner off one second after a pull.
     */
    public final Handler handler = new Handler();
    /**
     * Both flags round-trip through onSaveInstanceState under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING. onActivityCreated reads them back, defaulting to false and true.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public DownloadReceiver downloadReceiver;
    /**
     * Counts outstanding refresh requests. startRefreshIndicator increments it and shows the
     * spinner only if it is still positive 500 ms later, while scheduleRefreshStop sets it to
     * zero, so work that ends inside that window never shows the spinner.
     */
    public int refreshCounter = 0;
    /**
     * Size after the last load. ReloadListTask stores the article count before placeholders and
     * the header are added; LoadMoreTask stores the adapter's full row count.
     */
    public int loadedCount = 0;
    public String searchTerm;
    /**
     * Layout manager state captured on pause, on save, on rotation, and on resume after an
     * orientation change. setupLayout applies it once to the next GridLayoutManager it creates and
     * then clears it.
     */
    public Parcelable savedListState;
    /**
     * Starts at -1 and is set to the current orientation in onActivityCreated.
     * onConfigurationChanged and onResume compare against it to detect rotation, and
     * getHeaderOffset reads it.
     */
    public int orientation = -1;
    /**
     * The page load in progress. onLoadMore creates a new one only when this is null or its status
     * is PENDING or FINISHED, so a running load is never started twice.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Taken from the HideTabStrip argument, and true when that argument is absent. When true,
     * onActivityCreated hides the activity's tab strip.
     */
    public boolean hideTabStrip = true;
    /**
     * ReloadListTask looks this up in modulesById by moduleId; it is null when there is no id, and
     * a preview replaces it with a new Module. Its layout name drives setupLayout and
     * addPlaceholders, and its type drives mark-all-read, refresh and the item menu.
     */
    public com.appyet.data.Module module;
    /**
     * Id lookup tables rebuilt by ReloadListTask. The feed table is also published to the shared
     * feed cache, and OpenModuleTask uses it to find an item's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.appyet.data.Module> modulesById;

    /**
     * Number of extra 50-item pages loaded since the last reload. ReloadListTask resets it to 0,
     * and LoadMoreTask increments it before computing its offset.
     */
    public int pageIndex = 0;
    /**
     * Size of the first batch: 50, or the adapter's row count when that exceeds 50, so a reload
     * fetches again what was already on screen. LoadMoreTask starts its pages after this many
     * items.
     */
    public long pageSize;
    /**
     * Becomes true once a page returns fewer than 50 entries or none. LoadMoreTask stops querying
     * while it is set, and onCreate and ReloadListTask clear it.
     */
    public boolean reachedEnd = true;
    /**
     * Id of the first fully visible article, saved in onConfigurationChanged. scrollToAnchor uses
     * it when setupLayout is asked to restore the anchor, and clears it in every case.
     */
    public Long scrollAnchorId;
    /**
     * Set in onPause so that the next onResume runs reloadItems and picks up changes made while
     * the fragment was away.
     */
    public boolean wasPaused = false;
    /**
     * Built by setupScrollListener around the current layout manager. ReloadListTask resets it so
     * that paging can start again.
     */
    public ReadMoreScrollListener scrollListener;
    /**
     * Posts the first visible-state refresh one second after onResume. onPause removes all of its
     * pending callbacks.
     */
    public Handler delayHandler = new Handler();
    public int tileWidthPx;
    /**
     * Pixel sizes converted from dp in onCreate. baseSpacingPx is doubled and added to the width
     * thresholds in setupLayout and addPlaceholders.
     */
    public int baseSpacingPx;
    public int extraSpacingPx;

    /**
     * Runs after onCreate has set appContext and mainActivity, which it depends on. It finds views
     * in the activity and in the fragment layout, turns the arguments into displayType and its
     * extra fields, and restores the saved flags. Then it either starts a full reload or, when an
     * adapter is left over from an earlier view, rebuilds the layout around that adapter and picks
     * the empty view or the list. Any exception is logged, leaving the fragment partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View v = getView();

            // These views belong to the activity layout, not to the fragment, so they are found
            // through getActivity.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            // get the empty view and the recycler view
            emptyView = v.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = v.findViewById(R.id.feeditem_recycler);
            // A fixed size lets RecyclerView skip re-measuring itself when rows change. The
            // application-wide recycled pool lets row views be reused across list instances.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefreshLayout = v.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);

            // The custom swipe layout is given the list, the empty container and the empty text,
            // so both the list state and the empty state are covered for the pull gesture.
            int[] swipeableChildren = new int[3];
            swipeableChildren[0] = R.id.feeditem_recycler;
            swipeableChildren[1] = R.id.feeditem_empty_container;
            swipeableChildren[2] = R.id.empty;
            swipeRefreshLayout.setSwipeableChildren(swipeableChildren);

            // getting the arguments
            Bundle args = getArguments();
            // Without arguments, or without a DisplayType argument, the list shows every article.
            // A DisplayType string that matches no branch leaves displayType unset.
            if ((args != null) && (args.containsKey("DisplayType"))) {
                String displayTypeStr = args.getString("DisplayType");
                // moduleId stays null when no ModuleId is given (All, Download, Preview, a search
                // from All).
                moduleId = args.containsKey("ModuleId") ? args.getLong("ModuleId") : null;


                if (displayTypeStr.equals("Module")) {
                    // display articles under "Module" mode
                    this.displayType = DisplayType.Module;
                } else if (displayTypeStr.equals("Search")) {
                    // display articles under "Search" mode
                    this.displayType = DisplayType.Search;
                    // The search term feeds the search queries and also becomes the toolbar title
                    // in updateTitle.
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeStr.equals("FeedQuery")) {

                    this.displayType = DisplayType.FeedQuery;
                } else if (displayTypeStr.equals("Feed")) {

                    // A Feed argument is shown in Module mode, so it pages through the module's
                    // items by moduleId.
                    this.displayType = DisplayType.Module;
                } else if (displayTypeStr.equals("FeedGroup")) {

                    this.displayType = DisplayType.FeedGroup;
                } else if (displayTypeStr.equals("Preview")) {

                    this.displayType = DisplayType.Preview;
                    // ReloadListTask reads the link and images, and updateTitle reads the title.
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeStr.equals("Download")) {

                    this.displayType = DisplayType.Download;

                } else if (displayTypeStr.equals("Media")) {

                    this.displayType = DisplayType.Media;
                }

            } else {
                // display all articles
                this.displayType = DisplayType.All;
            }

            if ((args != null) && (args.containsKey("HideTabStrip"))) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // Only hides the strip; a false value leaves whatever visibility the activity already
            // set.
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }


            if (!(getParentFragment() instanceof ArticleContainerFragment)) {
                // not hosted by the container fragment, so reset the toolbar
                mainActivity.resetToolbar();

            }

            // Each flag is read only when its key was saved, so a fresh start keeps the field
            // defaults.
            if ((savedInstanceState != null) && (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if ((savedInstanceState != null) && (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.tracker.trackView("FeedArticleList");

            // Remember our initial orientation to detect if it changes
            orientation = getActivity().getResources().getConfiguration().orientation;


            // With no adapter yet, this is a first start and everything loads in the background.
            // Otherwise the existing adapter is kept, and setupLayout without reset builds a
            // layout manager only if the view has none. An adapter with no rows at all shows the
            // empty view.
            if (adapter == null) {
                reloadList();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }


            // Cleared so the following onResume does not also start reloadItems on top of the load
            // just begun.
            wasPaused = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    /**
     * Casts the hosting activity to ArticleListListener at attach time. A host that lacks the
     * interface fails here with a ClassCastException, not at the first article tap.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            listener = (ArticleListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }


    }

    /**
     * Keeps the scroll position across a configuration change. It reapplies the configuration and
     * records the first fully visible article. On rotation it also saves the manager state, drops
     * the manager, and redoes the placeholders for the new width before setupLayout builds a new
     * manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigHelper.apply(getActivity());

            // Save the first visible item to restore the scroll position after the layout change
            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    // The cast holds because setupLayout only installs GridLayoutManager
                    // instances. The position is -1 when no row is fully visible, and only a
                    // non-null item becomes the anchor.
                    FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition());
                    if (item != null)
                        scrollAnchorId = item.getFeedItemId();
                }
            }


            // The rebuild happens only when the orientation really differs. Other changes just
            // rerun setupLayout, which keeps the existing manager.
            if (newConfig.orientation != orientation) {
                // Orientation has changed
                orientation = newConfig.orientation;

                if (recyclerView != null) {
                    if (recyclerView.getLayoutManager() != null) {
                        savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                    }
                }
                // With no manager set, setupLayout's null check creates a new one sized for the
                // new width and applies savedListState to it.
                recyclerView.setLayoutManager(null);
                if (adapter != null) {
                    if (adapter.getItems() != null) {
                        // addPlaceholders with removeNullItem strips every null, the header
                        // included, and then inserts placeholders for the new column count, so the
                        // header has to go back at index 0 afterwards. Ad-free lists have no
                        // placeholders and keep their header untouched.
                        if (!appContext.isAdFree) {
                            // re-add placeholders and the header
                            addPlaceholders(adapter.getItems(), true, false);
                            adapter.getItems().add(0, null);
                        }
                    }
                }

            }

            setupLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Inflates with a null parent, so layout params from the root of the XML are not resolved
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        // inflate our own layout
        View v = inflater.inflate(R.layout.feeditem, null);

        return v;
    }

    /**
     * Runs before onActivityCreated. It caches the application context and the host, resets paging
     * so that scrolling can load more, and enables the options menu. The host must be
     * MainActivity, because it is cast without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        reachedEnd = false;
        scrollAnchorId = null;

        setHasOptionsMenu(true);

        appContext.settings.ensureLoaded();

        // 150 dp on tablets and 130 dp elsewhere, e.g. 390 px at density 3 on a phone.
        tileWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());

        // Zero dp of base spacing, so the width thresholds in setupLayout reduce to 660 and 980
        // dp.
        baseSpacingPx = DimenHelper.dpToPx(appContext, 0.0F);
        extraSpacingPx = DimenHelper.dpToPx(appContext, 2.0F);

    }

    /**
     * Builds a context menu from AdapterView menu info. The delete entry follows the feed's
     * IsAllowDelete metadata flag and stays visible for feeds that have no metadata entry; null
     * rows produce no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int position = getAdapterPosition(info.position);
            FeedItem feedItem = getFeedItem(position);
            if (feedItem == null)
                return;

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // ReloadListTask fills this metadata table, so it reflects the feeds seen at the last
            // reload.
            MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteMenu.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Inflates the options menu and wires up the search action view. The search item is made
     * visible here only for search mode 1, while mode 2 uses the app bar search field set up in
     * onResume.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {


            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }


            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // white icons on a dark action bar
            if (ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Detaches the adapter from the view when the fragment is destroyed, so the view no longer
     * refers to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Frees the application's memory cache before passing the signal on.
     */
    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Sends each menu choice to a dialog, a task or a reload. The read-visibility items store the
     * new setting before calling reloadList, so the reload runs with it; the superclass result is
     * what gets returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                showDeleteConfirmDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteConfirmDialog(true);
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;

            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadList();
                break;

            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadList();
                break;

            case R.id.menu_layout:
                showLayoutDialog();
                break;

            case R.id.menu_sortby:
                showSortDialog();
                break;

            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume. It deactivates the adapter, unregisters the download receiver, collapses an
     * expanded search, saves the scroll state, removes callbacks posted on delayHandler and
     * detaches the bottom-sheet callback. Setting wasPaused makes the next onResume sync item
     * state.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterDownloadReceiver();

        if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }


        wasPaused = true;
        delayHandler.removeCallbacksAndMessages(null);
        // BottomSheetBehavior.from needs the frame's layout params to carry a BottomSheetBehavior,
        // and the cast needs it to be the extended subclass. onResume looks it up the same way to
        // add the callback.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Runs each time the menu is prepared. Preview lists hide the read toggles, search, mark-all,
     * both delete entries, sort and unsubscribe, but leave the layout entry as the menu resource
     * defines it. Other lists apply the hide-read setting and then the metadata flags.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markAllItemReadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItemsMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItemsMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        if (this.displayType == DisplayType.Preview) {

            hideReadMenu.setVisible(false);
            showReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markAllItemReadMenu.setVisible(false);
            deleteAllItemsMenu.setVisible(false);
            deleteAllReadItemsMenu.setVisible(false);
            sortByMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        } else {
            hideReadMenu.setEnabled(true);
            showReadMenu.setEnabled(true);

            if (appContext.settings.isHideRead()) {

                // While read items are hidden, only the option to show them is offered, and the
                // reverse otherwise; the metadata flag below can hide both.
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }
            // The metadata flags are applied after the hide-read choice, so a disallowed feature
            // stays hidden whatever the setting says.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                hideReadMenu.setVisible(false);
                showReadMenu.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItemsMenu.setVisible(false);
                deleteAllReadItemsMenu.setVisible(false);
            }


            // unsubscribe is not supported
            unsubscribeMenu.setVisible(false);
            // The layout choice is stored on a module, so lists without a module id do not offer
            // it; the metadata flag below can still hide it.
            layoutMenu.setVisible((moduleId != null));

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenu.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes this the activity's current fragment, reactivates the adapter, expands the app bar and
     * shows the toolbar. It also sets up the app bar search field, registers the download receiver
     * and the bottom-sheet callback, and rebuilds the layout if the orientation changed while
     * paused. Finally it syncs item state after a pause, starts the visible-row poll and moves the
     * refresh spinner below the header.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        this.setMenuVisibility(true);

        // Always show the app bar when resumed
        appBarLayout.setExpanded(true);

        if (!mainActivity.isToolbarShown()) {
            mainActivity.showToolbar(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside the home tab container and for previews.
        // Elsewhere, a tap on it expands the search action view, and the field is shown only for
        // search mode 2.
        if ((!(this.getParentFragment() instanceof HomeTabFragment)) && (displayType != DisplayType.Preview)) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // searchMenuItem comes from onCreateOptionsMenu, so the tap relies on the
                        // menu having been created.
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.settings.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }


            }
        } else {
            appBarSearch.setVisibility(View.GONE);
        }


        // Registered here and unregistered in onPause, so broadcasts only reach a resumed
        // fragment.
        registerDownloadReceiver();

        appContext.viewState.setCurrentView(ViewType.FeedArticleView);

        // Rebuild the layout in case the orientation has changed since we were paused
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null) {
                if (recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        // Runs only after a real pause; the first resume after onActivityCreated finds wasPaused
        // false.
        if (wasPaused) {
            reloadItems();
            wasPaused = false;
        }


        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);


        // Starts the poll one second from now; updateVisibleItems then reposts itself through the
        // fragment's view.
        delayHandler.postDelayed(visibleStateRunnable, 1000);

        // Dynamically adjust SwipeRefreshLayout drawing
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The offset moves the spinner below the app bar and is added to both the start and end
        // margins. For example, in portrait it is 102 dp inside a parent fragment and 56 dp on its
        // own.
        int headerOffset = getHeaderOffset();


        swipeRefreshLayout.setProgressViewOffset(false, startMargin + headerOffset, headerOffset + endMargin);

        if (!appContext.isAdFree) {
            mainActivity.updateBanner();
        }

    }


    /**
     * Saves both flags and the layout manager state under LIST_STATE_KEY. onViewStateRestored
     * reads that state back into savedListState, and the next layout manager created by
     * setupLayout picks it up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the pause on scroll state in case it has been modified by the user
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // Save the current scroll position of the list
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", savedListState);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Runs after onActivityCreated in the fragment lifecycle, so the restored state is applied by
     * a later setupLayout call that creates a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }

    }


    /**
     * Creates a new receiver for the app's download action on each call. Every registration needs
     * a matching unregisterDownloadReceiver, which the onResume and onPause pairing provides.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * call relies on onResume having registered downloadReceiver.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }


    /**
     * Tap handler installed by setupItemClickListeners; it opens the article at the tapped
     * position.
     */
    private void onItemClick(RecyclerView parent, int position, View view) {
        // Display the article
        openArticle(position);
    }


    /**
     * Long-press handler; it opens the bottom-sheet menu for the pressed row.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }


    /**
     * Maps a context-menu choice to the matching per-item task by position. Unmatched items and
     * any failure fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = getAdapterPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarTask(position);
                return true;
            }
            else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadTask(position);
                return true;
            }
            else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedTask(position);
                return true;
            }
            else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        }

        catch (Exception e) {
            ErrorLogger.log(e);


            return super.onContextItemSelected(item);
        }


        return super.onContextItemSelected(item);
    }


    /**
     * Builds a ReadMoreScrollListener around the current GridLayoutManager and makes it the view's
     * only scroll listener, because clearOnScrollListeners first removes every other one.
     */
    public final void setupScrollListener() {
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                // A new listener is made even when one exists, because each instance is bound to
                // the layout manager passed to it, and setupLayout may just have replaced that
                // manager.
                if (scrollListener == null) {
                    scrollListener = new ReadMoreScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                        @Override
                        public void onLoadMore(int page) {
                            // Starts a page load only when none exists or the previous one is
                            // pending or finished, so a load already running is not doubled.
                            if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadMoreTask = new LoadMoreTask();
                                loadMoreTask.execute();
                            }
                        }
                    };
                } else {
                    scrollListener = new ReadMoreScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                        @Override
                        public void onLoadMore(int page) {
                            if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadMoreTask = new LoadMoreTask();
                                loadMoreTask.execute();
                            }
                        }
                    };
                    // pageSize stays as the last reload set it, so the next batch starts after
                    // the articles already loaded.
                }
            }
        }

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

    }

    /**
     * Removes decorations from index 0 until none are left, so no spacing from an earlier layout
     * carries over to a rebuilt one.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    // reset creates a new adapter, restoreAnchor scrolls back to the saved item,
    // recreateLayoutManager forces a new layout manager
    public final void setupLayout(boolean reset, List<FeedItem> newItems, boolean restoreAnchor, boolean recreateLayoutManager) {

        // Starts from the window width in dp and a base column count of one or two, then matches
        // the module's layout name. The grid and tile, list, magazine card and flat card branches
        // each leave the labeled block with break, while no module or an unknown name falls
        // through to the default list. An adapter is made only when reset is set, and a
        // GridLayoutManager only when the view has none or recreation is asked for. Each new
        // manager gets a span lookup, the saved state, a scroll listener, cleared decorations and
        // click listeners.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Width in dp: for example, 1080 px at density 2.625 is about 411 dp, which stays at one
        // base column.
        float dpWidth = displayMetrics.widthPixels / density;

        view:
        {
            int spanCount = 1;

            if (getActivity() != null) {
                // With the zero base spacing set in onCreate, widths of 660 dp or more get two
                // base columns.
                if (dpWidth >= ((baseSpacingPx * 2) + 640 + 20)) {
                    spanCount = 2;
                }
                if (dpWidth >= ((baseSpacingPx * 2) + 960 + 20)) {
                    spanCount = 2;
                }
            }
            if (module != null) {
                // An empty layout name takes the default from settings and is stored on the module
                // object, so later calls see the same name.
                if (TextUtils.isEmpty(module.getLayout())) {
                    module.setLayout(appContext.settings.getDefaultLayout());
                }
                if (this.module.getLayout().equals("GRID")
                        || module.getLayout().equals("GRID_COMPACT")
                        || module.getLayout().equals("TILE")) {

                    if (appContext.themeManager.isDarkTheme()) {
                        getView().setBackgroundResource(R.color.main_background_dark);
                    } else {
                        getView().setBackgroundResource(R.color.main_background_light);
                    }

                    // Grids show three items per base column, for example 3 per row on a phone and
                    // 6 with two base columns. TILE shows two per base column.
                    int itemPerLine = 3;
                    itemPerLine = itemPerLine * spanCount;
                    int itemLayout = R.layout.feeditem_grid_item_classic_simple;

                    if (this.module.getLayout().equals("GRID_COMPACT")) {
                        itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                    } else if (this.module.getLayout().equals("TILE")) {
                        itemLayout = R.layout.feeditem_tile_item_classic_simple;
                        itemPerLine = 2;
                        itemPerLine = itemPerLine * spanCount;
                    } else {
                        itemLayout = R.layout.feeditem_grid_item_classic_simple;
                    }

                    if (reset) {
                        // The adapter receives the row layout, a 6 dp spacing, the layout name and
                        // itemPerLine + 1 (for example 4 for a phone grid); stable ids are turned
                        // off.
                        this.adapter = new FeedItemAdapter(appContext, newItems, this.module, this.feedsById, this.modulesById, itemLayout, -1, DimenHelper.dpToPx(this.appContext, 6.0F), true, false, this.module.getLayout(), this.mainActivity.getAdHelper(), itemPerLine + 1);
                        this.adapter.setHasStableIds(false);
                    }

                    if (this.recyclerView.getLayoutManager() == null || recreateLayoutManager) {
                        GridLayoutManager lm = new GridLayoutManager(appContext, itemPerLine);

                        // itemPerLine is reassigned above, so the anonymous lookup cannot capture
                        // it. This final copy fixes the span count for this manager.
                        int fullWidthSpan = itemPerLine;
                        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                // Until an adapter exists, every position takes one span.
                                if (adapter == null) return 1;

                                int type = adapter.getItemViewType(position);

                                // header, footer and placeholder rows take the full width
                                switch (type) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return fullWidthSpan;
                                    default:
                                        return 1;
                                }

                            }
                        });

                        // Saved state is applied to the new manager before it is attached, then
                        // cleared so it is used only once.
                        if (this.savedListState != null) {
                            lm.onRestoreInstanceState(this.savedListState);
                            savedListState = null;
                        }

                        // setupScrollListener reads the manager from the view, so the calls after
                        // this line must stay in this order.
                        recyclerView.setLayoutManager(lm);
                        setupScrollListener();
                        clearItemDecorations();
                        getHeaderOffset();
                        setupItemClickListeners();


                        if (restoreAnchor) {
                            // Grid anchors scroll back by one row: an anchor at row index 10 with
                            // three per line scrolls to index 7.
                            scrollToAnchor(itemPerLine);
                        }
                    }


                    break view;
                } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                    if (appContext.themeManager.isDarkTheme()) {
                        getView().setBackgroundResource(R.color.main_background_dark);
                    } else {
                        getView().setBackgroundResource(R.color.card_background_light);
                    }

                    if (reset) {
                        // LIST_RICH picks the richer row layout. Both list styles pass the same
                        // second layout, a 4 dp spacing, and one more than the column count as the
                        // last argument.
                        this.adapter = new FeedItemAdapter(this.appContext, newItems, this.module, this.feedsById, this.modulesById, this.module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DimenHelper.dpToPx(this.appContext, 4.0F), false, true, this.module.getLayout(), this.mainActivity.getAdHelper(), spanCount + 1);
                        this.adapter.setHasStableIds(false);
                    }

                    if (this.recyclerView.getLayoutManager() == null || recreateLayoutManager) {

                        GridLayoutManager lm = new GridLayoutManager(this.appContext, spanCount);
                        int fullWidthSpan = spanCount;
                        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                if (adapter == null) return 1;

                                int type = adapter.getItemViewType(position);

                                switch (type) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return fullWidthSpan;
                                    default:
                                        return 1;
                                }

                            }
                        });

                        if (this.savedListState != null) {
                            lm.onRestoreInstanceState(this.savedListState);
                            savedListState = null;
                        }


                        recyclerView.setLayoutManager(lm);
                        setupScrollListener();
                        clearItemDecorations();
                        getHeaderOffset();
                        setupItemClickListeners();
                        if (restoreAnchor) {
                            // List layouts scroll straight to the anchor row.
                            scrollToAnchor(0);
                        }


                    }

                    break view;
                } else if (module.getLayout().equals("CARD_MAGAZINE")
                        || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {


                    if (appContext.themeManager.isDarkTheme()) {
                        getView().setBackgroundResource(R.color.main_background_dark);
                    } else {
                        getView().setBackgroundResource(R.color.main_background_light);
                    }

                    int itemResLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    int spanDepth = 1;

                    // X2 and X3 multiply the base column count, so CARD_MAGAZINE_X3 on a
                    // two-column screen gives 6 spans. Only the X3 variants switch to their own
                    // row layout.
                    if (this.module.getLayout().contains("FLAT")) {
                        itemResLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                        if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            spanDepth = 2;
                            spanCount = spanCount * spanDepth;
                            itemResLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            spanDepth = 3;
                            spanCount = spanCount * spanDepth;
                            itemResLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        }
                    } else {
                        itemResLayout = R.layout.feeditem_list_item_classic_mg_card_light;

                        if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                            spanDepth = 2;
                            spanCount = spanCount * spanDepth;
                            itemResLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            spanDepth = 3;
                            spanCount = spanCount * spanDepth;
                            itemResLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        }

                    }


                    if (reset) {
                        // The same row layout is passed for both layout arguments.
                        this.adapter = new FeedItemAdapter(this.appContext, newItems, this.module, this.feedsById, this.modulesById, itemResLayout, itemResLayout, DimenHelper.dpToPx(this.appContext, 4.0F), false, false, this.module.getLayout(), this.mainActivity.getAdHelper(), spanCount + 1);
                        this.adapter.setHasStableIds(false);
                    }

                    if (this.recyclerView.getLayoutManager() == null || recreateLayoutManager) {

                        GridLayoutManager lm = new GridLayoutManager(this.appContext, spanCount);

                        int fullWidthSpan = spanCount;
                        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                if (adapter == null) return 1;

                                int type = adapter.getItemViewType(position);

                                switch (type) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return fullWidthSpan;
                                    default:
                                        return 1;
                                }

                            }
                        });
                        if (this.savedListState != null) {
                            lm.onRestoreInstanceState(this.savedListState);
                            savedListState = null;
                        }


                        recyclerView.setLayoutManager(lm);
                        setupScrollListener();
                        clearItemDecorations();
                        getHeaderOffset();
                        setupItemClickListeners();

                        if (restoreAnchor) {
                            // Card layouts scroll to one position before the anchor.
                            scrollToAnchor(1);
                        }
                    }


                    break view;

                } else if (module.getLayout().equals("CARD_FLAT")) {

                    if (appContext.themeManager.isDarkTheme()) {
                        getView().setBackgroundResource(R.color.main_background_dark);
                    } else {
                        getView().setBackgroundResource(R.color.main_background_light);
                    }

                    if (reset) {
                        this.adapter = new FeedItemAdapter(this.appContext, newItems, this.module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenHelper.dpToPx(this.appContext, 4f), false, false, this.module.getLayout(), this.mainActivity.getAdHelper(), spanCount + 1);
                        this.adapter.setHasStableIds(false);
                    }

                    if (this.recyclerView.getLayoutManager() == null || recreateLayoutManager) {


                        GridLayoutManager lm = new GridLayoutManager(this.appContext, spanCount);

                        int fullWidthSpan = spanCount;
                        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                if (adapter == null) return 1;

                                int type = adapter.getItemViewType(position);

                                switch (type) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return fullWidthSpan;
                                    default:
                                        return 1;
                                }

                            }
                        });
                        if (this.savedListState != null) {
                            lm.onRestoreInstanceState(this.savedListState);
                            savedListState = null;
                        }


                        this.recyclerView.setLayoutManager(lm);
                        setupScrollListener();
                        clearItemDecorations();
                        getHeaderOffset();
                        setupItemClickListeners();

                        if (restoreAnchor) {
                            scrollToAnchor(1);
                        }
                    }

                    break view;
                }
            }

            // Reached when there is no module or when no layout name matched above.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // Default list view
            if (reset) {
                // Without a module, the adapter is given LIST as its layout name.
                this.adapter = new FeedItemAdapter(this.appContext, newItems, this.module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimenHelper.dpToPx(this.appContext, 4.0F), false, true, module != null ? module.getLayout() : "LIST", this.mainActivity.getAdHelper(), spanCount + 1);
                this.adapter.setHasStableIds(false);
            }

            if (this.recyclerView.getLayoutManager() == null || recreateLayoutManager) {


                GridLayoutManager lm = new GridLayoutManager(this.appContext, spanCount);

                int fullWidthSpan = spanCount;
                lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;

                        int type = adapter.getItemViewType(position);

                        switch (type) {
                            case -2:
                            case -1:
                            case 0:
                                return fullWidthSpan;
                            default:
                                return 1;
                        }

                    }
                });
                if (this.savedListState != null) {
                    lm.onRestoreInstanceState(this.savedListState);
                    savedListState = null;
                }


                recyclerView.setLayoutManager(lm);
                setupScrollListener();
                clearItemDecorations();
                getHeaderOffset();
                setupItemClickListeners();
                if (restoreAnchor) {
                    scrollToAnchor(1);
                }
            }
        }
    }

    /**
     * Attaches tap and long-press handling through RecyclerItemClickHelper. setupLayout calls this
     * after each new layout manager is set.
     */
    public final void setupItemClickListeners() {
        RecyclerItemClickHelper.attach(recyclerView).setOnItemClickListener(this::onItemClick);
        RecyclerItemClickHelper.attach(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Returns the position unchanged. The context-menu and item-menu paths pass positions through
     * it before reading the adapter.
     */
    public final int getAdapterPosition(int position) {
        return position;

    }

    /**
     * Pixel offset of the list's top, larger when nested in a parent fragment. Landscape gives 94
     * dp nested or 48 dp alone, and portrait gives 102 dp or 56 dp, so nesting adds 46 dp in both
     * orientations. It uses the orientation as last recorded, not the live configuration.
     */
    public int getHeaderOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimenHelper.dpToPx(appContext, 94.0F);
            } else {
                return DimenHelper.dpToPx(appContext, 48.0F);
            }
        } else {
            if (getParentFragment() != null) {
                return DimenHelper.dpToPx(this.appContext, 102.0F);
            } else {
                return DimenHelper.dpToPx(this.appContext, 56.0F);
            }
        }
    }


    /**
     * Callers treat a null result as a row without an article, such as the header, and stop.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Marks the item deleted in memory first, so a second request for the same row does nothing
     * while the task runs. DeleteItemTask with undo then removes the row and offers an undo
     * action.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;
        if (feedItem.getIsDeleted() == false) {
            feedItem.setIsDeleted(true);

            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts an ExoPlayer download for the item's media URL only when the tracker has none for it,
     * using the feed item id as text for the download id. getDownloadIdList later parses that id
     * back into a Long.
     */
    public void downloadItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;


        // Without the download manager singleton, nothing happens.
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download exoItem = tracker.getDownload(feedItem.getMediaUrl());
        if (exoItem == null) {
            tracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000 /*6 seconds*/);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            this.mainActivity.updateBanner();


        }
    }

    /**
     * Collects the ids of all tracked downloads that have a request. Long.valueOf throws
     * NumberFormatException for a non-numeric request id, which the calling tasks catch and log.
     */
    public final List<Long> getDownloadIdList() {
        List<Long> downloadIds = new ArrayList<>();
        Map<Uri, Download> downloadHashMap = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloadHashMap.entrySet()) {
            Download downloadItem = entry.getValue();
            if (downloadItem == null) continue;
            DownloadRequest request = downloadItem.request;
            if (request == null) continue;

            // download ids are the feed item ids
            downloadIds.add(Long.valueOf(request.id));
        }
        return downloadIds;

    }

    /**
     * Saves the query as a recent suggestion, then replaces the main content with a new Search
     * instance of this fragment and adds it to the back stack. The new instance carries the module
     * id when there is one.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // called when the user submitted a query

        // store suggestion for future use (used by android to show suggestions)
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);

        // go to a new Fragment (display search results)
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The list of all modules has no module id to pass on.
        if (this.moduleId != null) {
            args.putLong("ModuleId", this.moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        newFragment.setArguments(args);
        // A retained instance keeps its fields across configuration changes, so its adapter
        // survives and onActivityCreated takes the reuse path instead of reloading.
        newFragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");

        ft.addToBackStack(null);
        // Commits even after the activity has saved its state, at the cost of the transaction
        // being lost if the activity is then recreated.
        ft.commitAllowingStateLoss();

        if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
            this.searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false lets the SearchView do its default work, such as showing suggestions as the
     * text changes.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing the text and
     * collapsing.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 column from the suggestion cursor row at the position.
     */
    public final String getSuggestionText(int position) {
        Cursor cur = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        int index = cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return cur.getString(index);
    }

    /**
     * Returning false lets the SearchView handle a highlighted suggestion itself.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Setting the query with submit true runs onQueryTextSubmit, so a picked suggestion opens
     * results just like a typed query; returning true marks the click as handled.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);

        searchView.setQuery(suggestion, true);

        return true;
    }

    /**
     * Toolbar taps toggle the navigation drawer through the activity.
     */
    @Override
    public void onToolbarClicked() {
        mainActivity.toggleDrawer();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    /**
     * Loads the next 50-item page for the current display type in the background and appends it to
     * the adapter. The offset is pageSize plus 50 for each earlier extra page. With pageSize 50,
     * the first extra page starts at item 50 and the second at 100; with pageSize 120 after a
     * reload, they start at 120 and 170.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> loadedItems;

        @Override
        public void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Incremented before the checks, so it advances even when no query runs because
                // the end is reached or there is no adapter.
                pageIndex++;
                if (adapter != null) {
                    if (reachedEnd == false) {
                        if ((displayType == DisplayType.Module) || (displayType == DisplayType.Media)) {
                            loadedItems = appContext.database.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                        } else if (displayType == DisplayType.Search) {
                            loadedItems = appContext.database.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                        } else if (displayType == DisplayType.FeedQuery) {
                            loadedItems = appContext.feedCache.queryFeedItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                        } else if (displayType == DisplayType.Download) {
                            List<Long> downloadIds = getDownloadIdList();

                            // Download lists pass the tracked ids along with a fixed filter for
                            // rows that have an enclosure and are not deleted.
                            loadedItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadIds, 50L, pageSize + (pageIndex - 1) * 50L);
                        } else if (displayType == DisplayType.FeedGroup) {
                            // A group whose JSON lists no feed ids loads nothing, leaving
                            // loadedItems null.
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null) {

                                if ((feedGroup.feedIds != null) && (feedGroup.feedIds.size() > 0)) {
                                    loadedItems = appContext.database.getFeedItemsByFeedGroup(feedGroup, 50L, pageSize + (pageIndex - 1) * 50L);
                                }
                            }
                        } else if (displayType == DisplayType.All) {
                            // Preview has no branch here, so loadedItems stays null and
                            // onPostExecute marks the end.
                            loadedItems = appContext.database.getAllFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                        }
                    }
                }

                // Placeholders are positioned against the adapter's current size, so the pattern
                // continues across the page boundary. With no page loaded, the insertion loop is
                // skipped.
                if (!appContext.isAdFree) {
                    addPlaceholders(loadedItems, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        /**
         * Runs on the UI thread. An empty or missing page ends paging, and a page with fewer than
         * 50 entries is appended but still ends paging, for example 37.
         */
        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if ((loadedItems == null) || (loadedItems.size() == 0)) {
                    reachedEnd = true;

                } else {
                    adapter.addItems(loadedItems);
                    loadedCount = adapter.getItemCount();
                    // The size includes any null placeholder rows that doInBackground inserted.
                    if (loadedItems.size() < 50L) {   // reached end
                        reachedEnd = true;
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    /**
     * Zeroes the counter first so that a show still pending from startRefreshIndicator is dropped,
     * then hides the spinner 500 ms later.
     */
    public final void scheduleRefreshStop() {
        refreshCounter = 0;
        swipeRefreshLayout.postDelayed(() -> stopRefreshIndicator(), 500);
    }

    /**
     * Shows the spinner only for work that outlasts 500 ms, because the counter must still be
     * positive when the delayed check runs.
     */
    public final void startRefreshIndicator() {

        refreshCounter++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCounter > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);

    }

    /**
     * Clears the spinner only when it is showing.
     */
    private void stopRefreshIndicator() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Reloads the list from the database at once and, except for previews, starts a sync. A Feed
     * module syncs only itself; any other list syncs everything unless a sync is already running,
     * in which case only the toast appears. The spinner is switched off after one second either
     * way.
     */
    @Override
    public void onRefresh() {
        // Hide swipe to refresh icon after 1000 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);

            }
        }, 1000);

        // Refresh the list with current items
        reloadList();

        if (displayType != DisplayType.Preview) {
            if ((module != null) && (module.getType().equals("Feed"))) {
                refreshModule();

            } else {
                if (appContext.getRunningSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();

                    appContext.syncManager.syncAll(true);

                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Called by onRefresh when the module's type is Feed.
     */
    public final void refreshModule() {
        appContext.syncManager.syncModule(moduleId, true);

    }

    /**
     * Runs MarkAllReadTask at once unless the confirm setting is on; in that case only the
     * positive button starts it.
     */
    public void markAllRead() {

        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            if (this.appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }


    }

    /**
     * Marks articles read at the widest scope the list has: the whole module for Feed, Media and
     * FeedGroup modules, the module's stored SQL query for FeedQuery, and otherwise only the rows
     * the adapter holds. Afterwards it reloads the list and refreshes the drawer counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Search results and lists without a module have no module type to mark by.
                String type = (module == null || displayType == DisplayType.Search) ? "" : module.getType();
                // A search inside a Feed module gets the empty type, so it marks only the loaded
                // results.
                if ((type.equals("Feed")) || (type.equals("Media")) || type.equals("FeedGroup")) {
                    appContext.database.markModuleRead(moduleId);
                } else if (type.equals("FeedQuery")) {
                    // Takes the first query whose module id belongs to a metadata module with this
                    // module's guid, runs it, and stops.
                    for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mod : appContext.metadata.MetadataModules) {
                            if ((mod.Id == feedSql.ModuleId) && (mod.Guid.equals(module.getGuid()))) {
                                appContext.database.markReadByQuery(feedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // The adapter's list is passed as it stands, null header and placeholder rows
                    // included.
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (!isAdded()) return;
            reloadList();
            scheduleRefreshStop();
            mainActivity.refreshDrawerCounts();
        }
    }

    /**
     * deleteRead true limits deletion to read articles. In both cases DeleteAllTask collects the
     * items itself and shows an undo snackbar.
     */
    public void showDeleteConfirmDialog(final boolean deleteRead) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllTask(null, true, deleteRead).execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);


        }

    }

    /**
     * Deletes either a given list or, when built with null, every item of the current display type
     * up to 50000. It keeps starred items, unread items when onlyRead is set, and items of feeds
     * whose metadata forbids deletion. With showUndo, a snackbar reports the count, and its action
     * reruns the task on the same list with showUndo false.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> fetched;
        public int deletedCount = 0;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean hasItems;

        /**
         * A null list means the items are fetched in doInBackground; a given list is used as it
         * is.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;

            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                this.hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                this.hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            try {
                startRefreshIndicator();
            } catch (Exception ex) {
                ErrorLogger.log(ex);


            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (!hasItems) {
                    // fetch all items
                    if ((displayType == DisplayType.Module) || (displayType == DisplayType.Media)) {
                        fetched = appContext.database.getFeedItemsByModule(moduleId, 50000L, 0L);
                    } else if (displayType == DisplayType.Search) {
                        fetched = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                    } else if (displayType == DisplayType.FeedQuery) {
                        fetched = appContext.feedCache.queryFeedItems(module, 50000L, 0L);
                    } else if (displayType == DisplayType.Download) {
                        List<Long> downloadIds = getDownloadIdList();
                        fetched = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadIds, 50000L, 0L);
                    } else if (displayType == DisplayType.FeedGroup) {
                        FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null) {

                            if ((feedGroup.feedIds != null) && (feedGroup.feedIds.size() > 0)) {
                                fetched = appContext.database.getFeedItemsByFeedGroup(feedGroup, 50000L, 0L);
                            }
                        }
                    } else if (displayType == DisplayType.All) {
                        fetched = appContext.database.getAllFeedItems(50000L, 0L);

                    }

                    // starred items and feeds that forbid deletion are kept
                    for (FeedItem item : fetched) {
                        // With onlyRead set, a read, unstarred item is deleted while an unread or
                        // starred one is kept. Without it, only starred items and items of
                        // protected feeds are kept.
                        if ((!onlyRead || item.getIsRead()) && !item.getIsStar()) {
                            MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                            if ((metadataFeed != null) && (!metadataFeed.IsAllowDelete)) continue;
                            items.add(item);
                        }
                    }
                }
                if (items != null) {
                    // deletedCount comes from the database call and is the number the snackbar
                    // reports, for example 12 followed by the deleted text.
                    deletedCount = appContext.database.deleteFeedItems(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);


            }

            return null;
        }

        private void undoDelete(View view) {
            // Undo the deletion
            new DeleteAllTask(items, false, onlyRead).execute();
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                // Both paths reload the list; only the undo path also refreshes the drawer counts
                // and shows the snackbar.
                if (showUndo) {
                    reloadList();


                    scheduleRefreshStop();
                    mainActivity.refreshDrawerCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000 /*6 seconds*/);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> undoDelete(view));
                    snackbar.show();

                    mainActivity.updateBanner();
                } else {
                    reloadList();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);


            }

        }
    }

    /**
     * Rereads the adapter's items from the database and copies any differences into the row
     * objects already shown, so the rows and scroll position stay in place. The adapter is
     * notified only if something changed. Afterwards the task picks the empty view or the list and
     * makes sure a layout manager exists.
     */
    public class SyncStateTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> loadedItems;
        public Hashtable<Long, FeedItem> loadedItemDic;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                loadedItems = appContext.database.reloadFeedItems(adapter.getItems());
                // Indexed by id, so each shown row finds its fresh copy in a single lookup.
                loadedItemDic = new Hashtable<Long, FeedItem>();
                for (FeedItem item : loadedItems) {
                    loadedItemDic.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem itm = adapter.getItem(i);
                    // Rows that are null or lack a non-negative id are left as they are.
                    if ((itm != null) && (itm.getFeedItemId() != null) && (itm.getFeedItemId() >= 0)) {
                        FeedItem item = loadedItemDic.get(itm.getFeedItemId());
                        if (item != null) {
                            if (item.compare(itm, appContext) == false) {
                                itm.applyChange(item);
                                changed = true;
                            }
                        }
                    }
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                scheduleRefreshStop();
                if (!(getParentFragment() instanceof ArticleContainerFragment)) {
                    updateTitle();
                }


                if ((adapter != null) && (recyclerView.getAdapter() != null) && changed) {
                    adapter.notifyDataSetChanged();
                }


                // The header row keeps the count at one for an empty list, so one, not zero, is
                // the empty test.
                if (adapter.getItemCount() == 1) { // only the header
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }


                // setupLayout without reset only adds a layout manager if the view has none.
                setupLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            syncTaskRef = null;
        }
    }

    /**
     * Starts a SyncStateTask unless one is still running; a request that arrives while one runs is
     * dropped.
     */
    public void reloadItems() {


        try {
            if ((syncTaskRef == null) || (syncTaskRef.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                syncTaskRef = new SyncStateTask();
                syncTaskRef.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Cleared at the end of a normal ReloadListTask.onPostExecute; reloadList also treats a
     * FINISHED task as free.
     */
    public ReloadListTask listLoadTask;

    /**
     * Starts a ReloadListTask unless one is running, so requests that arrive during a load are
     * dropped rather than queued.
     */
    public void reloadList() {


        try {
            if ((listLoadTask == null) || (listLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                listLoadTask = new ReloadListTask();
                listLoadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }

    }

    /**
     * Chooses the toolbar title by priority: the search term, then the preview title, then the
     * module's localized name. Nothing is set until onResume has looked up appBarSearch, and a
     * list with none of the three keeps its current title.
     */
    public void updateTitle() {

        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    // title for search results
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else {
                    if (module != null) {
                        String name = TitleHelper.getLocalizedName(appContext, module.getName());
                        mainActivity.setToolbarTitle(name);
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }

    }

    /**
     * Reloads the list from the first row. onPreExecute resets paging and sizes the batch.
     * doInBackground refreshes the module and feed tables, resolves module, fetches (pageIndex +
     * 1) * pageSize rows (just pageSize, since pageIndex was reset), and adds placeholders and the
     * header. onPostExecute hands the rows to the adapter or builds a new one.
     */
    public class ReloadListTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {


            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            startRefreshIndicator();
            pageIndex = 0;
            reachedEnd = false;
            if (scrollListener != null) {
                // Resets the scroll listener together with the paging fields, so scrolling can
                // trigger loads again.
                scrollListener.reset();
            }
            // With 120 rows on screen, pageSize becomes 120 and the reload fetches that many; 50
            // or fewer rows give 50. The count includes the header and placeholder rows.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }


        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                List<com.appyet.data.Module> modules = appContext.database.getModules();
                // The table is created once and new entries are put over old ones; a null module
                // list clears it.
                if (modulesById == null) modulesById = new Hashtable<Long, com.appyet.data.Module>();
                if (modules != null) {
                    for (com.appyet.data.Module mod : modules) {
                        modulesById.put(mod.getModuleId(), mod);
                    }
                } else {
                    modulesById.clear();
                }

                // For a preview, this is replaced with a new Module later in the switch.
                if (moduleId != null)
                    module = modulesById.get(moduleId);
                else
                    module = null;


                List<Feed> feeds = appContext.database.getFeeds();

                // Published to the shared feed cache, which the context menu, the item menu and
                // the delete tasks read through metadataFeedsById and feedsById.
                appContext.feedCache.feeds = feeds;
                if (feedsById == null) feedsById = new Hashtable<Long, Feed>();
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // Each feed is matched to the first metadata feed with the same guid; the
                        // break stops at that match.
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }

                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                // With pageIndex at 0, every case asks for pageSize rows from offset 0, for
                // example 50 on a first load.
                switch (displayType) {
                    case Module:
                    case Media:
                        items = appContext.database.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup: {
                        // FeedGroup needs module, which was resolved from moduleId above. A group
                        // without feed ids leaves items null.
                        FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null) {
                            if ((feedGroup.feedIds != null) && (feedGroup.feedIds.size() > 0)) {
                                items = appContext.database.getFeedItemsByFeedGroup(feedGroup, (pageIndex + 1) * pageSize, 0L);
                            }
                        }
                        break;
                    }
                    case Download: {
                        List<Long> downloadIds = getDownloadIdList();
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadIds, (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        FeedParseResult result = null;
                        try {
                            // try RSS, then Atom, then RDF
                            result = new RssParser(appContext).parse(feed);
                            // Each successful parse tags the feed type. A null or Failed result
                            // moves on to the next parser, while NoChange stops the chain and is
                            // handled below.
                            if (result != null) {
                                if (result.getStatus() == FeedParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                                }
                            }
                            if ((result == null) || (result.getStatus() == FeedParseResult.Status.Failed)) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null) {
                                    if (result.getStatus() == FeedParseResult.Status.Success) {
                                        result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                    }
                                }
                            }
                            if ((result == null) || (result.getStatus() == FeedParseResult.Status.Failed)) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null) {
                                    if (result.getStatus() == FeedParseResult.Status.Success) {
                                        result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                    }
                                }
                            }

                            // Leaving here leaves items null, so the list holds just the header
                            // and shows the empty view.
                            if ((result == null) || (result.getStatus() == FeedParseResult.Status.Failed) || (result.getFeed() == null) || (result.getFeed().getFeedItems() == null)) {
                                break;
                            }
                            // A NoChange result also leaves the list without items.
                            if (result.getStatus() == FeedParseResult.Status.NoChange) {
                                break;
                            }

                            items = result.getFeed().getFeedItems();

                            // The preview gets a new Module; setupLayout fills an empty layout
                            // name from the default setting.
                            module = new com.appyet.data.Module();

                            Feed previewFeed = new Feed();
                            // Id -1 keys the preview feed in the shared feed table. Because
                            // feedCache.feedsById was set to this fragment's table above, the feed
                            // lands in both.
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if ((previewImages != null) && (previewImages.size() > 0)) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }

                            appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);
                            long feedItemId = 0;
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);

                                // preview items get sequential ids starting at 0
                                item.setFeedItemId(feedItemId++);
                                // Each item is prepared against the preview feed before the
                                // list-wide prepareFeedItems pass runs.
                                appContext.syncManager.prepareFeedItem(previewFeed, item);
                            }
                            appContext.syncManager.prepareFeedItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);

                        }
                        break;
                    case All:
                        items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    default:
                        break;
                }

                // Any type that loaded nothing, including a failed preview, continues with an
                // empty list.
                if (items == null) items = new ArrayList<>();


                // size initially loaded
                loadedCount = items.size();

                // Clears each item's flag before the rows reach the adapter.
                if (items != null)
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }

                // Placeholders go in before the header, so their positions count from the first
                // article.
                if (!appContext.isAdFree) {
                    addPlaceholders(items, false, false);
                }

                // add header
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                // When ArticleContainerFragment hosts the list, title updates are left to it.
                scheduleRefreshStop();
                if (!(getParentFragment() instanceof ArticleContainerFragment)) {
                    updateTitle();
                }

                // Notify the adapter that data has been updated

                if ((adapter != null) && (recyclerView.getAdapter() != null)) {
                    // An attached adapter receives the new rows; otherwise setupLayout with reset
                    // builds an adapter around them.
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) { // only the header
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            listLoadTask = null;
        }
    }

    /**
     * Called by the layout dialog with the new layout name. It rebuilds the placeholders for the
     * new column pattern, then detaches the adapter and layout manager so that setupLayout, with
     * reset and recreation, builds both for the new layout without restoring an anchor.
     */
    @Override
    public void onLayoutChanged(String newLayout) {
        module.setLayout(newLayout);
        List<FeedItem> items = adapter.getItems();

        // Ad-free lists hold no placeholders and keep their header, so they skip this step.
        if (!appContext.isAdFree) {
            // re-add placeholders and the header
            addPlaceholders(items, true, false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reloads the list on a broadcast only while the fragment is visible.
     */
    @Override
    public void onIntentReceived(Intent intent) {

        try {
            if (!isVisible()) return;
            reloadList();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    /**
     * Hands the raw row list, null rows included, to the host along with the current paging state
     * and the position.
     */
    public final void openArticle(int position) {
        this.listener.onArticleSelected(adapter.getItems(), this.module, displayType, searchTerm, pageIndex, reachedEnd, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for one article and hides the entries that the feed, the settings
     * or the download state rule out. Lists without a module and previews get no menu, and an item
     * with an enclosure gets none when the download manager is missing.
     */
    public final void showItemMenu(int position) {


        if (module == null) return;
        if (displayType == DisplayType.Preview) return;
        FeedItem feedItem = getFeedItem(getAdapterPosition(position));

        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int styleId = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        ThemedBottomSheetDialog mBottomSheetDialog = new ThemedBottomSheetDialog(getActivity(), styleId);

        // The handler dismisses the sheet first, then routes the choice. Removing, resuming and
        // pausing a download go through the media manager and refresh only that row.
        BottomSheetMenuView menuView = new BottomSheetMenuView(getActivity(), BottomSheetMenuView.Mode.LIST, null, item -> {

            if (mBottomSheetDialog.isShowing()) {
                mBottomSheetDialog.dismiss();
            }

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarTask(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadTask(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                openModuleAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedTask(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else if (item.getItemId() == R.id.menu_media_download) {

                downloadItem(position);
                return true;
            } else if (item.getItemId() == R.id.menu_delete) {

                this.appContext.mediaManager.removeDownload(feedItem);
                adapter.refreshItem(feedItem);

                return true;
            } else if (item.getItemId() == R.id.menu_resume) {
                this.appContext.mediaManager.resumeDownload(feedItem);
                adapter.refreshItem(feedItem);

            } else if (item.getItemId() == R.id.menu_pause) {
                this.appContext.mediaManager.pauseDownload(feedItem);
                adapter.refreshItem(feedItem);

            }



            return true;
        }, appContext.themeManager.isDarkTheme());


        // menu items that are hidden
        List<Integer> hidenList = new ArrayList<>();
        // Delete is hidden when the feed's metadata forbids it or the global delete setting is
        // off; this check applies only to feeds that have metadata.
        if (metadataFeed != null && (!metadataFeed.IsAllowDelete || !this.appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hidenList.add(R.id.feeditem_context_menu_delete);
        }


        // The go-to-channel entry is offered only in FeedQuery and FeedGroup lists.
        if ((module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")) == false) {
            hidenList.add(R.id.feeditem_context_menu_goto_channel);
        }


        // Download entries follow the tracker state. A downloading item shows pause and delete, a
        // stopped, failed or queued one shows resume and delete, and a completed one shows only
        // delete; an untracked item shows only the download entry.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;

            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download exoItem = tracker.getDownload(feedItem.getMediaUrl());

            if (exoItem == null) {

                hidenList.add(R.id.menu_resume);
                hidenList.add(R.id.menu_pause);
                hidenList.add(R.id.menu_delete);


            } else {
                hidenList.add(R.id.menu_media_download);


                if (exoItem.state == Download.STATE_DOWNLOADING) {
                    hidenList.add(R.id.menu_resume);
                }
                if (exoItem.state == Download.STATE_FAILED || exoItem.state == Download.STATE_STOPPED || exoItem.state == Download.STATE_QUEUED) {
                    hidenList.add(R.id.menu_pause);
                }

                if (exoItem.state == Download.STATE_COMPLETED) {

                    hidenList.add(R.id.menu_resume);
                    hidenList.add(R.id.menu_pause);
                }

            }

        } else {
            hidenList.add(R.id.menu_resume);
            hidenList.add(R.id.menu_pause);
            hidenList.add(R.id.menu_delete);

            hidenList.add(R.id.menu_media_download);
            hidenList.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download stays only for an item that has an enclosure and no tracked download.
        boolean hideDownloadMenu = true;

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download exoItem = tracker.getDownload(feedItem.getMediaUrl());
            if (exoItem == null) {
                hideDownloadMenu = false;
            }

        }

        if (hideDownloadMenu) {

            hidenList.add(R.id.menu_download);
        }

        // With podcast downloads disallowed, every media download entry is hidden whatever the
        // state.
        if (this.appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {

            hidenList.add(R.id.menu_resume);
            hidenList.add(R.id.menu_pause);
            hidenList.add(R.id.menu_delete);
            hidenList.add(R.id.menu_media_download);
        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, hidenList);


        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.just.agentweb.R.id.design_bottom_sheet);

                BottomSheetBehavior b = BottomSheetBehavior.from(bottomSheet);
                b.setSkipCollapsed(true);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });

        mBottomSheetDialog.setContentView(menuView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);

        mBottomSheetDialog.show();


    }

    /**
     * Opens the module that owns the item's feed, which is resolved in the background.
     */
    public final void openModuleAt(int position) {

        new OpenModuleTask(position).execute();
    }

    /**
     * Finds the item's feed in feedsById and loads its module from the database, then asks the
     * activity to open it. A missing link anywhere in that chain leaves module null, and nothing
     * opens.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            try {
                startRefreshIndicator();
            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }


        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                FeedItem item = adapter.getItem(position);
                if (item == null) return null;
                if (item.getFeed() == null) return null;
                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed == null) return null;
                module = appContext.database.getModule(feed.getModuleId());
            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                if (module == null) return;
                mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

        }
    }

    /**
     * Starts a ToggleReadTask; exceptions raised while starting it are logged.
     */
    public final void toggleReadTask(int position) {
        try {

            new ToggleReadTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }

    }

    /**
     * Reads the item on the UI thread in onPreExecute and flips its read flag in memory and in the
     * database in the background. It then refreshes the item's row and the drawer counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            startRefreshIndicator();
            try {
                item = getFeedItem(position);
                if (item == null) return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.updateRead(item, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) return;
            scheduleRefreshStop();
            adapter.refreshItem(item);
            mainActivity.refreshDrawerCounts();
        }
    }

    public final void toggleStarTask(int position) {
        try {

            new ToggleStarTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }

    }

    /**
     * Same flow for the star flag. When the setting asks for it, starring also marks the item
     * unread, while unstarring leaves the read state alone.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            startRefreshIndicator();
            try {
                item = getFeedItem(position);
                if (item == null) return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // A null row, such as the header, makes the background step do nothing.
                if (item == null) return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.updateStar(item.getFeedItemId(), true);

                    // starring may also mark the item as unread
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (!isAdded()) return;
            scheduleRefreshStop();


            // Drawer counts are not refreshed here, unlike in the read and played toggles.
            adapter.refreshItem(item);
        }
    }

    public final void togglePlayedTask(int position) {
        try {

            new TogglePlayedTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }

    }

    /**
     * Flips an item between played and unplayed, tracked by its saved playback position and its
     * read flag. Duration 300 with position 300 becomes position 0 and unread, and duration 300
     * with position 120 becomes 300 and read. With no or zero duration, position 5 becomes 0 and
     * unread, and no progress becomes 1 and read.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            startRefreshIndicator();
            try {
                item = getFeedItem(position);
                if (item == null) return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureDuration() != null)
                        && (item.getEnclosureDuration() > 0) && (item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition()))) {
                    // duration = current, we want to make a transition from played to unplayed
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                    // The played case writes the position here and does not reach the write at the
                    // end of the else branch.
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    if ((item.getEnclosureDuration() != null) && (item.getEnclosureDuration() != 0)) {
                        // if media has duration, we want to make a transition from unplayed to played
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.updateRead(item, true);
                        }
                    } else {
                        // if media has progress but no duration, we want to make a transition from played to unplayed
                        if ((item.getEnclosureCurrentPosition() != null) && (item.getEnclosureCurrentPosition() > 0)) {
                            item.setEnclosureCurrentPosition(0);
                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                appContext.database.updateRead(item, false);
                            }
                        } else {
                            // if media has no progress and no duration, we want to make a transition from unplayed to played
                            // set current position to 1 as an indication that it has been played even though there is no duration info
                            item.setEnclosureCurrentPosition(1);
                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                appContext.database.updateRead(item, true);
                            }
                        }
                    }
                    // One write covers the three remaining cases.
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) return;
            scheduleRefreshStop();
            adapter.refreshItem(item);
            mainActivity.refreshDrawerCounts();
        }
    }

    /**
     * Opens the layout picker with the module and with this fragment as its listener, so a choice
     * comes back through onLayoutChanged.
     */
    public final void showLayoutDialog() {
        PlaybackSpeedDialog layoutDialog = PlaybackSpeedDialog.newInstance();
        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;
        layoutDialog.listener = this;
        layoutDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

    }

    /**
     * Shows the sort options with the saved order checked. A new choice is saved, then the adapter
     * is dropped and detached, so the following reload builds a fresh adapter instead of reusing
     * the old one.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, this.appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.settings.setSortOrder(item);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadList();

                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);

        }

    }

    /**
     * Only the confirm button starts UnsubscribeTask; the cancel button just closes the dialog.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);


        }

    }


    /**
     * Ties the SearchView to the activity's searchable configuration, which supplies its
     * suggestions, and routes the query, close and suggestion callbacks to this fragment.
     */
    public final void setupSearchView() {

        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);

    }

    /**
     * Deactivates the module and runs database cleanup in the background, then pops the back stack
     * to leave the list.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {


        public UnsubscribeTask() {

        }

        @Override
        public Void doInBackground(Void... params) {

            appContext.database.setModuleActive(moduleId, false);
            appContext.database.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {


            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Posted by onResume and reposted by updateVisibleItems, giving a refresh about once a second.
     */
    public final Runnable visibleStateRunnable = new Runnable() {
        @Override
        public void run() {
            // update download and playing state of the visible items
            updateVisibleItems();
        }
    };

    /**
     * For each visible row with an id of 0 or more, copies the tracker's download state and
     * percent into the item and notifies only rows that changed. It also notifies rows whose
     * playing status or play state differs from the app's current playback, and reposts itself
     * while the fragment has a view.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) return;
            int begin = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            for (int position = begin; position <= end; position++) {
                FeedItem item = this.adapter.getItem(position);
                if (item == null) continue;
                if (item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;

                if (item.getEnclosureLink() != null && tracker != null) {
                    Download downloading = tracker.getDownload(item.getMediaUrl());
                    if (downloading != null) {
                        // A percent moving from 42 to 43 notifies the row once and stores the new
                        // value, so an unchanged download causes no further updates.
                        if (item.DownloadState != downloading.state || item.PercentDownloaded != downloading.getPercentDownloaded()) {
                            item.DownloadState = downloading.state;
                            item.PercentDownloaded = downloading.getPercentDownloaded();
                            this.adapter.notifyItemChanged(position, item);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    } else {
                        // Without a tracked download, the state becomes -1 unless it is already -1
                        // or -2, so the row is notified only on that transition.
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            this.adapter.notifyItemChanged(position, item);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    }
                }

                // Notifies when the row's isPlaying flag disagrees with whether it is the app's
                // playing item, in either direction.
                if (item.isPlaying == false && item.getFeedItemId().equals(this.appContext.playingFeedItemId) || item.isPlaying == true && item.getFeedItemId().equals(this.appContext.playingFeedItemId) == false) {
                    this.adapter.notifyItemChanged(position, item);
                    ErrorLogger.debug("mAdapter: " + position);
                }

                // For the playing row, a change of play state also needs a rebind.
                if (item.isPlaying && item.getFeedItemId().equals(this.appContext.playingFeedItemId)) {

                    if (item.playState != this.appContext.playState) {
                        this.adapter.notifyItemChanged(position, item);
                        ErrorLogger.debug("mAdapter: " + position);
                    }


                }


            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Posted through the fragment's view, so the loop continues only while a view exists.
        if (getView() != null) {
            getView().postDelayed(visibleStateRunnable, 1000);
        }
    }

    /**
     * Inserts null rows into items at a fixed rhythm: the first at index modCols, then one after
     * every modColsInGrid items. For a one-column list, modCols is 1 and modColsInGrid is 10, so
     * nulls land at 1, 12, 23 and so on; a phone grid gives 3 and 15, so nulls land at 3, 19, 35.
     * Load-more calls continue the rhythm from the adapter's current size.
     */
    public final void addPlaceholders(List<FeedItem> items, boolean removeNullItem, boolean isLoadMore) {

        // Stripping every null also removes the header, so callers that pass true add the header
        // back.
        if (removeNullItem) {
            Iterator<FeedItem> valuesIterator = items.iterator();
            while (valuesIterator.hasNext()) {
                FeedItem item = valuesIterator.next();
                if (item == null) {
                    valuesIterator.remove();
                }
            }
        }

        // number of items between two placeholders
        int modColsInGrid = 10;

        // Width and base columns are worked out as in setupLayout, so the placeholders line up
        // with the columns that layout uses.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;

        int spanCount = 1;
        // position of the first placeholder
        int modCols;
        if (getActivity() != null) {
            if (dpWidth >= ((baseSpacingPx * 2) + 640 + 20)) {
                spanCount = 2;
                modCols = 2;
            } else {
                modCols = 1;
            }
            if (dpWidth >= ((baseSpacingPx * 2) + 960 + 20)) {
                spanCount = 2;
                modCols = 2;
            }
        } else {
            modCols = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            if (this.module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                // Grids place the first null after one full row of three per column, then one
                // after every five rows. TILE works in rows of two per base column, for example 2
                // and 10 on a phone.
                modCols = spanCount * 3;
                modColsInGrid = modCols * 5;
                if (module.getLayout().equals("TILE")) {
                    spanCount = spanCount * 2;
                    modColsInGrid = spanCount * 5;
                    modCols = spanCount;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine X2 and X3 multiply the base columns and space nulls five rows apart,
                // while plain magazine layouts keep the ten-item spacing. In every magazine case,
                // the first null follows one row.
                if (module.getLayout().contains("FLAT")) {


                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = spanCount * 2;
                        modColsInGrid = spanCount * 5;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = spanCount * 3;
                        modColsInGrid = spanCount * 5;
                    }
                } else {

                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = spanCount * 2;
                        modColsInGrid = spanCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = spanCount * 3;
                        modColsInGrid = spanCount * 5;
                    }

                }
                modCols = spanCount;

            }
        }

        // After a first load of 50 in a one-column list, the adapter holds 56 rows: the header, 50
        // articles and 5 nulls. mod is (56 - 1 - 2) % 11 = 9, so the page's first null goes at
        // index 10 - 9 = 1, leaving ten articles between it and the last null already shown.
        if (isLoadMore == true && removeNullItem == false) {
            // continue the placeholder pattern of the items already in the adapter
            int mod = (adapter.getItems().size() - modCols - 2) % (modColsInGrid + 1);

            if (items != null)
                for (int i = modColsInGrid - mod; i <= items.size(); i++) {
                    items.add(i, null);
                    // Together with the loop's own increment, this skips modColsInGrid + 1
                    // indexes: the inserted null plus modColsInGrid articles.
                    i += modColsInGrid;
                }

        } else {
            // Fresh lists start at modCols. The loop bound uses the growing size, so the last null
            // can land at the very end.
            if (items != null)
                for (int i = modCols; i <= items.size(); i++) {
                    items.add(i, null);
                    i += modColsInGrid;
                }

        }


    }

    /**
     * Deletes one item unless its feed's metadata forbids it. With undo, it removes the row at
     * once and shows a snackbar whose action reruns the task with showUndo false; without undo, it
     * reloads the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                if ((metadataFeed != null) && (!metadataFeed.IsAllowDelete)) {
                    // deletion is disabled for this feed
                } else {
                    appContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);

            }

            return null;
        }

        private void undoDelete(View view) {
            // Undo the deletion
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (!isAdded()) return;
            if (!showUndo) {
                // delay the refresh
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadList();
                    }
                }, 500);
            } else {
                // Removes the row from the adapter, and then from the adapter's list as well.
                adapter.removeItem(item);
                List<FeedItem> feedItems = adapter.getItems();
                if ((appContext.feedCache != null) && (feedItems != null)) {
                    feedItems.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000 /*6 seconds*/);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> undoDelete(view));
                snackbar.show();
                mainActivity.updateBanner();
            }

            scheduleRefreshStop();
            mainActivity.refreshDrawerCounts();
        }
    }

    /**
     * When a gesture ends with state UP, the bottom bar and the media player are hidden; with DOWN
     * they are shown. Each happens only if the bar is currently in the other state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (mainActivity.isBottomBarShown() == false) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }


    /**
     * Scans every row for the anchor id and scrolls to its index minus begin. The anchor is
     * cleared in the finally block, so it is used at most once, even after an error.
     */
    public final void scrollToAnchor(int begin) {
        try {
            if (scrollAnchorId != null) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        FeedItem item = adapter.getItem(i);
                        if (item == null) continue;
                        if (item.getFeedItemId().equals(scrollAnchorId)) {
                            recyclerView.getLayoutManager().scrollToPosition(i - begin);

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            scrollAnchorId = null;
        }
    }



    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Implemented by the host activity, as onAttach enforces. It receives the rows and the paging
     * state for the article the user opened.
     */
    public interface ArticleListListener {
        void onArticleSelected(List<FeedItem> items, com.appyet.data.Module module, DisplayType display, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId);
    }

    /**
     * Added in onResume and removed in onPause, so bottom-sheet state changes only reload the list
     * while the fragment is resumed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                // reload the list when the bottom sheet is hidden or collapsed
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    try {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            reloadList();
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            reloadList();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            };

}
