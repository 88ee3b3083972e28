/*
 * Hosts the main screen. onCreate binds the drawer, toolbar, bottom bar, article bottom sheet and
 * banner, then shows either the home tabs or a preview taken from a view intent. Every content
 * change replaces the fragment tagged ContentFrameFragment in main_content_frame, through
 * showHome, openPreview, reloadModule or openModule. refreshDrawerCounts rebuilds the drawer rows
 * in the background and stores the matching drawerModules, which onDrawerItemClick indexes with an
 * offset of two. Fragments report picked articles to onArticleSelected, which fills the sheet and
 * marks the item read; back presses pass through several handlers before the default.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.placement.papers.hub.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.ModuleFragmentHandler;
import app.core.common.BackgroundTask;
import app.core.common.TitleHelper;
import app.core.dialog.ToolbarListener;
import app.core.json.FeedGroupData;
import app.core.receiver.DownloadReceiver;
import app.core.state.AppTypes;
import app.core.storage.ConfigHelper;
import app.core.util.ErrorLogger;
import app.feed.article.FeedArticleListFragment;
import app.feed.article.HomeTabFragment;
import app.forum.account.ForumTopicFragment;

/**
 * The start: a drawer (home, all articles, each module with its unread count, downloads), the
 * app bar with the home tabs, the content frame, the article sheet and the bottom bar with the
 * banner.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleListListener, ForumTopicFragment.OnTopicSelectedListener {

    /**
     * Module types shown as article lists. The drawer gives only these an unread count, and a tap
     * opens them through openModule. Every other type reloads the home on that module.
     */
    public static final List<String> FEED_TYPES = Arrays.asList("Feed", "Media", "FeedGroup", "FeedQuery");

    public ApplicationContext appContext;
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    public View bottomBar;
    public View bottomSheet;
    public BottomSheetBehavior<View> bottomSheetBehavior;
    /**
     * Fragments set this through setCurrentFragment. Toolbar taps and back presses are forwarded
     * to it when it implements ToolbarListener.
     */
    public Fragment currentFragment;
    public final AdHelper adHelper = new AdHelper();
    /**
     * Both flags follow the last hide or show call. They change at once, before any animation
     * ends.
     */
    public boolean toolbarShown = true;
    public boolean bottomBarShown = true;
    /** The drawer's entries after Home and All articles: the modules (a forum opens its tabs in the home), then Downloads. */
    public List<Module> drawerModules = new ArrayList<>();
    /**
     * The article last shown in the sheet. The sheet's open button reads its link, so it must be
     * set before that button can be tapped.
     */
    public FeedItem openedItem;
    /**
     * Gets the first chance to consume a back press.
     */
    public ModuleFragmentHandler moduleFragmentHandler;
    /** Recounts the drawer when a sync ends, whichever screen shows then. */
    public final DownloadReceiver syncReceiver = new DownloadReceiver(intent -> refreshDrawerCounts());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        appBarLayout = findViewById(R.id.appBarLayout);
        toolbar = findViewById(R.id.toolbar);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomSheet = findViewById(R.id.bottom_sheet_frame);
        // setToolbarTitle reads getSupportActionBar, which reflects this toolbar only after this
        // call.
        setSupportActionBar(toolbar);
        ConfigHelper.apply(this);
        toolbar.setNavigationIcon(R.drawable.menu);
        toolbar.setNavigationOnClickListener(v -> toggleDrawer());
        toolbar.setOnClickListener(v -> {
            if (currentFragment instanceof ToolbarListener) {
                ((ToolbarListener) currentFragment).onToolbarClicked();
            }
        });
        drawerList.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(position));
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet stays hidden until an article is picked.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.article_open).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openedItem.getLink()))));
        appContext.mediaManager.playerView = bottomSheet;
        // On recreation the fragment manager restores the content fragment, so nothing new is
        // added. On a fresh start a view intent takes the place of the home.
        if (savedInstanceState == null && !openViewIntent(getIntent())) {
            showHome();
        }
        updateBanner();
        // The drawer is counted once now and again on each downloadAction broadcast. The receiver
        // registered here is unregistered in onDestroy.
        refreshDrawerCounts();
        registerReceiver(syncReceiver, new IntentFilter(appContext.downloadAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /** A feed's URL that reaches the running activity (it is singleTop) shows in a preview too. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openViewIntent(intent);
    }

    /** A feed's URL, opened from elsewhere, shows in a preview; false for any other intent. */
    public boolean openViewIntent(Intent intent) {
        // Needs ACTION_VIEW with a data URI. The title falls back to the URL when there is no
        // EXTRA_TITLE.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        openPreview(intent.getDataString(), intent.hasExtra(Intent.EXTRA_TITLE) ? intent.getStringExtra(Intent.EXTRA_TITLE) : intent.getDataString());
        return true;
    }

    public void showHome() {
        // Every content transaction uses this tag, because onBackPressed finds the content
        // fragment by it.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, new HomeTabFragment(), "ContentFrameFragment").commit();
    }

    /** Shows the feed at the link, parsed and not stored, as a list. */
    public void openPreview(String link, String title) {
        FeedArticleListFragment preview = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", title);
        preview.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, preview, "ContentFrameFragment").commit();
    }

    /** Opens the home anew at the module's first tab, or at the tab shown now. */
    public void reloadModule(boolean keepTab, boolean addToBackStack, long moduleId) {
        // With keepTab the current page is read from home_tab_pager, so the home tabs must be in
        // the view tree at that moment.
        HomeTabFragment home = new HomeTabFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if (keepTab) {
            args.putInt("Tab", ((ViewPager) findViewById(R.id.home_tab_pager)).getCurrentItem());
        }
        home.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, home, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when the state is already saved, as can happen
        // when this runs from onActivityResult. The change may then be lost if the activity is
        // recreated.
        ft.commitAllowingStateLoss();
    }

    /** After a sign-in (3) or sign-up (7) from the account card, the card shows the new state. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes rebuild the home on the current forum's module and keep the visible
        // tab. forumManager.current must be set here.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, appContext.forumManager.current.moduleId);
        }
    }

    /** Opens a list in the content frame: a module of the given type, Download, or all articles (type null). */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        if (type != null) {
            args.putString("DisplayType", type);
        }
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putBoolean("HideTabStrip", hideTabStrip);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Drawer rows: 0 is home, 1 is all articles, 2 up to size+1 are drawerModules, and any later
     * row is Downloads. With three modules, rows 2 to 4 open modules, and row 5 gives 5-2=3, which
     * is not below 3, so it opens Downloads.
     */
    public void onDrawerItemClick(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (position == 0) {
            showHome();
        } else if (position == 1) {
            openModule(null, null, null, true, true);
        } else if (position - 2 < drawerModules.size()) {
            Module module = drawerModules.get(position - 2);
            if (FEED_TYPES.contains(module.getType())) {
                openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } else {
                reloadModule(false, true, module.getModuleId());
            }
        } else {
            openModule("Download", null, null, true, true);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Counts each module's unread articles in the background and lists them in the drawer. */
    public void refreshDrawerCounts() {
        // The module list belongs to this task and goes into drawerModules only on the UI thread,
        // together with the new adapter. Rows and modules therefore always change together, and
        // the last refresh to finish wins.
        new BackgroundTask<Void, Void, List<String>>() {
            List<Module> modules = new ArrayList<>();

            @Override
            public List<String> doInBackground(Void... params) {
                // Home and All articles are fixed first, which puts module i at row i+2 to match
                // onDrawerItemClick.
                List<String> entries = new ArrayList<>(Arrays.asList(getString(R.string.home), getString(R.string.all_articles)));
                for (Module module : appContext.database.getModules()) {
                    // Inactive modules are left out of both lists, which keeps the indexes
                    // aligned.
                    if (module.getIsActive()) {
                        modules.add(module);
                        String name = TitleHelper.getLocalizedName(appContext, module.getName());
                        entries.add(FEED_TYPES.contains(module.getType()) ? name + " (" + unreadCount(module) + ")" : name);
                    }
                }
                entries.add(getString(R.string.downloads));
                return entries;
            }

            @Override
            public void onPostExecute(List<String> entries) {
                // A result that arrives while the activity is finishing is dropped.
                if (isFinishing()) return;
                drawerModules = modules;
                drawerList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, entries));
            }
        }.execute();
    }

    /**
     * Runs on the background thread. It loads up to 50000 items from offset 0 and counts those not
     * read, so the count never exceeds 50000. A FeedGroup first decodes its JSON data into
     * FeedGroupData with Gson.
     */
    public int unreadCount(Module module) {
        List<FeedItem> items;
        if ("FeedGroup".equals(module.getType())) {
            items = appContext.database.getFeedItemsByFeedGroup(new Gson().fromJson(module.getJsonData(), FeedGroupData.class), 50000, 0);
        } else if ("FeedQuery".equals(module.getType())) {
            items = appContext.feedCache.queryFeedItems(module, 50000, 0);
        } else {
            items = appContext.database.getFeedItemsByModule(module.getModuleId(), 50000, 0);
        }
        int count = 0;
        for (FeedItem item : items) {
            if (!item.getIsRead()) {
                count++;
            }
        }
        return count;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the toolbar at once, without animation or listener.
     */
    public void resetToolbar() {
        setToolbarTitle(getString(R.string.app_name));
        showToolbar(null, false);
    }

    public void setTabStripVisibility(int visibility) {
        // The view exists only while the home tabs are shown.
        findViewById(R.id.home_tab_pager_tab).setVisibility(visibility);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    /** Slides the toolbar up out of sight; the tab strip stays. */
    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Moving the app bar up by the toolbar's height hides only the toolbar. For a 56px toolbar
        // the bar shifts -56px, and the tab strip below it stays on screen.
        appBarLayout.animate().translationY(-toolbar.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener, boolean animate) {
        toolbarShown = true;
        if (animate) {
            appBarLayout.animate().translationY(0).setListener(listener);
        } else {
            // Without animation the position jumps and the listener is never called.
            appBarLayout.setTranslationY(0);
        }
    }

    public boolean isBottomBarShown() {
        return bottomBarShown;
    }

    public void hideBottomBar(Animator.AnimatorListener listener) {
        bottomBarShown = false;
        // Moves the bar down by its own height, just out of view.
        bottomBar.animate().translationY(bottomBar.getHeight()).setListener(listener);
    }

    public void showBottomBar(Animator.AnimatorListener listener) {
        bottomBarShown = true;
        bottomBar.animate().translationY(0).setListener(listener);
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    /** The banner of the ad stand-in, unless ad-free. */
    public void updateBanner() {
        ViewGroup banner = findViewById(R.id.banner_frame);
        // Ad-free hides the frame. This method never shows it again.
        if (appContext.isAdFree) {
            banner.setVisibility(View.GONE);
        } else if (banner.getChildCount() == 0) {
            banner.addView(adHelper.createAdView(this));
        }
    }

    /** Opens the article in the sheet and marks it read. */
    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, AppTypes.DisplayType display, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId) {
        // position must be within items. A null entry is ignored.
        final FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        openedItem = item;
        ((TextView) findViewById(R.id.article_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.article_feed)).setText(item.getFeed() == null ? null : item.getFeed().getTitle());
        ((TextView) findViewById(R.id.article_date)).setText(item.getPubDate() == null ? null
                : DateUtils.formatDateTime(this, item.getPubDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        ((TextView) findViewById(R.id.article_text)).setText(item.getDescription() == null ? null : Html.fromHtml(item.getDescription()));
        // Hidden when there is no link, so the open button never parses an empty one.
        findViewById(R.id.article_open).setVisibility(TextUtils.isEmpty(item.getLink()) ? View.GONE : View.VISIBLE);
        bottomSheet.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Only unread items with an id of 0 or more, outside a preview, are marked. The flag is
        // set on the object at once, and the database write runs in the background. Failures are
        // logged, and the drawer is recounted either way.
        if (!item.getIsRead() && item.getFeedItemId() >= 0 && !AppTypes.DisplayType.Preview.equals(display)) {
            item.setIsRead(true);
            new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    try {
                        appContext.database.updateRead(item, true);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    refreshDrawerCounts();
                }
            }.execute();
        }
    }

    public void setModuleFragmentHandler(ModuleFragmentHandler moduleFragmentHandler) {
        this.moduleFragmentHandler = moduleFragmentHandler;
    }

    /** Opens the topic's page on the forum's site. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        startActivity(appContext.forumManager.topicIntent(moduleId, forumId, topicId));
    }

    @Override
    public void onBackPressed() {
        // Back goes first to moduleFragmentHandler, then to the content fragment's child back
        // stack, then to the open drawer, then to the expanded sheet, then to the current
        // fragment, and finally to the default.
        Fragment content = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        if (moduleFragmentHandler != null && moduleFragmentHandler.onBackPressed()) {
            return;
        }
        if (content != null && content.getChildFragmentManager().getBackStackEntryCount() > 0) {
            content.getChildFragmentManager().popBackStack();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (!(currentFragment instanceof ToolbarListener && ((ToolbarListener) currentFragment).onBackPressed())) {
            super.onBackPressed();
        }
    }
}
