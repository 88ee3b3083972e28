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

import app.core.common.BackgroundTask;
import app.core.common.TitleHelper;
import app.core.util.ErrorLogger;

/** The home: a tab per active module, each page a child fragment that lists the module. */
public class HomeTabFragment extends Fragment {

    public ApplicationContext appContext;
    public ViewPager pager;
    public List<Module> modules = new ArrayList<>();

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
        new ModuleLoadTask().execute();
    }

    /** The page of a module: its article list. */
    public Fragment createPage(Module module) {
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", module.getType());
        args.putLong("ModuleId", module.getModuleId());
        args.putBoolean("HideTabStrip", false);
        fragment.setArguments(args);
        return fragment;
    }

    public class ModuleLoadTask extends BackgroundTask<Void, Void, List<Module>> {
        @Override
        public List<Module> doInBackground(Void... params) {
            List<Module> active = new ArrayList<>();
            for (Module module : appContext.database.getModules()) {
                if (module.getIsActive() && MainActivity.FEED_TYPES.contains(module.getType())) {
                    active.add(module);
                }
            }
            return active;
        }

        @Override
        public void onPostExecute(List<Module> result) {
            try {
                if (!isAdded()) return;
                modules = result;
                pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    @NonNull
                    @Override
                    public Fragment getItem(int position) {
                        return createPage(modules.get(position));
                    }

                    @Override
                    public int getCount() {
                        return modules.size();
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return TitleHelper.getLocalizedName(appContext, modules.get(position).getName());
                    }
                });
                ((TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab)).setupWithViewPager(pager);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
