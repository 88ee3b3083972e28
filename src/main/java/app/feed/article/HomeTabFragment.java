/*
 * Builds the home pager from the database: ModuleLoadTask keeps the active modules, and addPages
 * turns each one into page descriptions held in four parallel lists. onPostExecute hands those
 * lists to a state pager adapter, which instantiates each page class by reflection with its saved
 * arguments. The activity's tab strip is shown and bound to the pager, and the opening page comes
 * from the fragment arguments. While the fragment is resumed, the activity routes module actions
 * through a ModuleFragmentHandler built on it.
 */
package app.feed.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.placement.papers.hub.R;

import java.util.ArrayList;
import java.util.List;

import app.callback.ModuleFragmentHandler;
import app.constants.enums.DisplayMode;
import app.core.common.BackgroundTask;
import app.core.common.TitleHelper;
import app.core.util.ErrorLogger;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicFragment;

/**
 * The home: a tab per active module, each page a child fragment that lists the module; a forum
 * module has tabs of its own. Forums that a topic list opens show in this page container.
 */
public class HomeTabFragment extends Fragment {

    /** Arguments: "ModuleId" opens the home at that module's first tab, "Tab" at that tab. */
    public static final DisplayMode[] FORUM_LISTS = {DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated};
    /**
     * Titles for FORUM_LISTS, matched by index. addPages walks FORUM_LISTS.length and reads this
     * array at the same index, so both arrays must keep the same length and order.
     */
    public static final int[] FORUM_LIST_TITLES = {R.string.subscribed, R.string.unread, R.string.latest, R.string.participated};

    public ApplicationContext appContext;
    public ViewPager pager;
    /**
     * Index i of pageTitles, pageClasses, pageArgs and pageModules together describes page i. Only
     * addPage appends, and always to all four, so the lists stay the same length.
     */
    public final List<String> pageTitles = new ArrayList<>();
    public final List<Class<? extends Fragment>> pageClasses = new ArrayList<>();
    public final List<Bundle> pageArgs = new ArrayList<>();
    /**
     * The module id behind each page. A forum module repeats its id over all six of its pages,
     * which lets indexOf find a module's first page.
     */
    public final List<Long> pageModules = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_tab, container, false);
        pager = view.findViewById(R.id.home_tab_pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
        // Pages are known only after this load returns, so the pager has no adapter until
        // onPostExecute runs.
        new ModuleLoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Set on every resume, so the activity's handler is bound to this fragment whenever it
        // comes back to the front.
        activity.setModuleFragmentHandler(new ModuleFragmentHandler(activity, this));
    }

    public void addPage(String title, Class<? extends Fragment> pageClass, Bundle args, long moduleId) {
        pageModules.add(moduleId);
        pageTitles.add(title);
        pageClasses.add(pageClass);
        pageArgs.add(args);
    }

    /** The pages of a module: its article list, or a forum's browser and topic lists. */
    public void addPages(Module module) {
        Bundle args = new Bundle();
        // A forum gets six pages, in order: the forum browser, the four lists of FORUM_LISTS and
        // the account page. Any other module gets a single article list.
        if ("Forum".equals(module.getType())) {
            args.putLong("ModuleId", module.getModuleId());
            addPage(getString(R.string.forums), ForumBrowseHostFragment.class, args, module.getModuleId());
            Bundle account = new Bundle();
            account.putLong("ARG_MODULE_ID", module.getModuleId());
            for (int i = 0; i < FORUM_LISTS.length; i++) {
                // Each list gets a copy of account, so each list carries its own display mode and
                // the account page's bundle stays without one.
                Bundle list = new Bundle(account);
                list.putSerializable("ARG_DISPLAY_MODE", FORUM_LISTS[i]);
                addPage(getString(FORUM_LIST_TITLES[i]), ForumTopicFragment.class, list, module.getModuleId());
            }
            addPage(getString(R.string.account), ForumAccountFragment.class, account, module.getModuleId());
        } else {
            args.putString("DisplayType", module.getType());
            args.putLong("ModuleId", module.getModuleId());
            args.putBoolean("HideTabStrip", false);
            addPage(TitleHelper.getLocalizedName(appContext, module.getName()), FeedArticleListFragment.class, args, module.getModuleId());
        }
    }

    public class ModuleLoadTask extends BackgroundTask<Void, Void, List<Module>> {
        @Override
        public List<Module> doInBackground(Void... params) {
            List<Module> active = new ArrayList<>();
            for (Module module : appContext.database.getModules()) {
                if (module.getIsActive()) {
                    active.add(module);
                }
            }
            return active;
        }

        @Override
        public void onPostExecute(List<Module> result) {
            try {
                // The task can finish after the fragment has been removed, and getString and
                // getChildFragmentManager need it attached.
                if (!isAdded()) return;
                // the view is made anew on each return to the home; its pages are listed anew
                pageModules.clear();
                pageTitles.clear();
                pageClasses.clear();
                pageArgs.clear();
                for (Module module : result) {
                    addPages(module);
                }
                // The child fragment manager ties the pages' lifetime to this fragment. With this
                // behaviour only the current page is resumed and the others stay started.
                pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    Fragment shown;

                    @NonNull
                    @Override
                    public Fragment getItem(int position) {
                        try {
                            // Each page class needs a public no-argument constructor; a failure
                            // surfaces as IllegalStateException.
                            Fragment fragment = pageClasses.get(position).newInstance();
                            fragment.setArguments(pageArgs.get(position));
                            // context menus reach every page: only the one shown acts on them (getUserVisibleHint)
                            fragment.setUserVisibleHint(false);
                            return fragment;
                        } catch (ReflectiveOperationException ex) {
                            throw new IllegalStateException(ex);
                        }
                    }

                    @Override
                    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                        super.setPrimaryItem(container, position, object);
                        // Exactly one page holds a true hint: when the primary page changes, the
                        // old one is cleared before the new one is set.
                        if (object != shown) {
                            if (shown != null) {
                                shown.setUserVisibleHint(false);
                            }
                            shown = (Fragment) object;
                            shown.setUserVisibleHint(true);
                        }
                    }

                    @Override
                    public int getCount() {
                        return pageTitles.size();
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return pageTitles.get(position);
                    }
                });
                ((TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab)).setupWithViewPager(pager);
                Bundle args = getArguments();
                if (args != null) {
                    // An explicit "Tab" wins; otherwise the first page of the module in "ModuleId"
                    // is chosen. Example: pageModules [3, 7, 7, 7, 7, 7, 7] with ModuleId 7 gives
                    // tab 1. An unknown module gives -1, which the pager clamps to the first page.
                    pager.setCurrentItem(args.getInt("Tab", pageModules.indexOf(args.getLong("ModuleId"))), false);
                }
            } catch (Exception ex) {
                // Any failure while building the pages is logged rather than ending the app.
                ErrorLogger.log(ex);
            }
        }
    }
}
