/*
 * Shows one level of a forum module's tree as a list. LoadForumsTask fetches the whole tree
 * through the forum manager, keeps it in allForums, and lists the forums whose parent is the
 * current forumId. A tap pushes either another level of this fragment or a topic list in browse
 * mode, both through the parent fragment's child manager and back stack.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import java.util.ArrayList;
import java.util.List;

import app.constants.enums.DisplayMode;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.data.forum.ForumInfo;

/**
 * One level of a forum's tree (the root without a "ForumId" argument). A forum with sub-forums
 * opens another level; a forum without opens its topics.
 */
public class ForumBrowseFragment extends Fragment {

    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    /**
     * The whole tree, replaced by the load task; openForum reads it to tell whether a forum has
     * children.
     */
    public List<ForumInfo> allForums = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
        // the rows start below the bars above the list
        View appBar = getActivity().findViewById(R.id.appBarLayout);
        // The bar's height is read when the view is built; without the bar there is no top
        // padding.
        listView.setPadding(0, appBar == null ? 0 : appBar.getHeight(), 0, 0);
        // Lets rows scroll through the padded area instead of being cut off at it.
        listView.setClipToPadding(false);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        // The root level is the forums whose parentId is "-1".
        forumId = getArguments().getString("ForumId", "-1");
        listView.setOnItemClickListener((parent, view, position, id) -> openForum((ForumInfo) parent.getItemAtPosition(position)));
        new LoadForumsTask().execute();
    }

    public void openForum(ForumInfo forum) {
        boolean hasSubForums = false;
        for (ForumInfo f : allForums) {
            // Any forum in the tree naming this one as its parent makes it a branch.
            hasSubForums |= forum.id.equals(f.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        int container;
        String tag;
        if (forum.isCategory || hasSubForums) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
            container = R.id.forum_browse_root_frame;
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            container = R.id.forum_topic_root_frame;
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(args);
        // Requires a parent fragment whose views contain both frames. The back stack entry lets
        // Back return to this level.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Commits even after the state is saved, at the cost that the transaction can be lost if
        // the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                // allForums is assigned here, so taps only see children once a load has run.
                allForums = appContext.forumManager.loadForums(moduleId);
                List<ForumInfo> level = new ArrayList<>();
                for (ForumInfo forum : allForums) {
                    if (forumId.equals(forum.parentId)) {
                        level.add(forum);
                    }
                }
                return level;
            } catch (Exception ex) {
                // Any failure is logged and shows an empty level.
                ErrorLogger.log(ex);
                return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> level) {
            // The load can end after the fragment is detached, when getActivity would be null.
            if (!isAdded()) return;
            final int row = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            listView.setAdapter(new ArrayAdapter<ForumInfo>(getActivity(), row, level) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when one is offered, so only the title is rebound.
                    View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(row, parent, false);
                    ((TextView) view.findViewById(R.id.title)).setText(getItem(position).name);
                    return view;
                }
            });
        }
    }
}
