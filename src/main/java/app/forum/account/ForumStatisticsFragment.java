/*
 * Loads forum statistics for one module in a background task and shows each available counter as a
 * formatted row on a single card, or an empty view when nothing can be shown. onCreate takes the
 * application context and enables the options menu. onActivityCreated reads the module id, looks
 * up its session state, binds the card and empty views and starts the first load. The refresh menu
 * item and an activity result with request code 111 start further loads. A progress bar is shown
 * before each load and faded out when the result arrives, whether the load succeeded or failed.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.placement.papers.hub.R;

import app.core.api.ForumApi;
import app.core.model.NameValueItem;
import app.core.data.model.ForumSessionState;
import app.core.model.forum.ForumStatistics;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.util.ColorHelper;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {

    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every forumManager
     * call.
     */
    public long moduleId;
    public ApplicationContext appContext;
    /**
     * Holds the most recent load; the refresh item reads its status to decide whether another load
     * may start.
     */
    public StatisticsLoadTask statisticsTask;
    /**
     * Looked up once in onActivityCreated; the task checks its session before each fetch.
     */
    public ForumSessionState sessionState;

    /**
     * Both views start hidden, and each completed load makes exactly one of the card and the empty
     * view visible.
     */
    public CardViewNative statsCard;
    public TextView emptyView;

    public ForumStatisticsFragment() {
    }

    /**
     * A new instance is created for every load. onPreExecute shows the progress bar,
     * doInBackground fetches, and onPostExecute builds the rows and swaps the visible view.
     */
    public class StatisticsLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumStatistics>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ForumApi.Result<ForumStatistics> doInBackground(Void... params) {
            try {
                // When the module has no session yet, one is created before the statistics request
                // is made.
                if (sessionState.session == null) {
                    // open a session first when there is none
                    appContext.forumManager.createSession(moduleId);
                }
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any failure, in session creation or in the fetch, is logged and turned into a
                // null result, which onPostExecute handles like a failed response but without a
                // toast.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(ForumApi.Result<ForumStatistics> res) {
            // The fragment may have been detached while the fetch ran; getString and the views
            // would not be usable then, so the result is dropped.
            if (!isAdded()) return;
            if (res != null && res.success && res.data != null) {
                // The default pattern groups digits by locale, so 1234567 becomes "1,234,567" in
                // an English locale.
                DecimalFormat df = new DecimalFormat();
                List<NameValueItem> items = new ArrayList<>();
                // Each counter is optional and null ones add no row. Rows keep this order:
                // threads, posts, members, active, online, guests. If only totalPosts and
                // totalOnline are set, the card has two rows.
                if (res.data.totalThreads != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.total_threads);
                    item.value = df.format(res.data.totalThreads);
                    items.add(item);
                }
                if (res.data.totalPosts != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.total_posts);
                    item.value = df.format(res.data.totalPosts);
                    items.add(item);
                }
                if (res.data.totalMembers != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.total_members);
                    item.value = df.format(res.data.totalMembers);
                    items.add(item);
                }
                if (res.data.activeMembers != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.active_members);
                    item.value = df.format(res.data.activeMembers);
                    items.add(item);
                }
                if (res.data.totalOnline != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.total_online);
                    item.value = df.format(res.data.totalOnline);
                    items.add(item);
                }
                if (res.data.guestOnline != null) {
                    NameValueItem item = new NameValueItem();
                    item.name = ForumStatisticsFragment.this.getString(R.string.guest_online);
                    item.value = df.format(res.data.guestOnline);
                    items.add(item);
                }

                // A successful response whose counters are all null shows the empty view, the same
                // as a failure.
                if (items.size() > 0) {
                    final StatisticsCard card = new StatisticsCard(appContext);
                    card.setItems(items);
                    // The first load attaches the card; later loads replace it, so a refresh swaps
                    // in a new card and does not add a second one.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(card);
                    } else {
                        statsCard.replaceCard(card);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // get error message
                if (res != null && res.message != null && res.message.length() > 0) {
                    // A toast appears only when the server sent a non-empty message.
                    Toast.makeText(getActivity(), res.message, Toast.LENGTH_LONG).show();
                }
            }
            // Runs for success and failure alike, as long as the fragment is still attached.
            fadeOutProgress();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments bundle must be set. A missing key yields 0 as the module id.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // appContext was assigned in onCreate, which runs before this callback.
        sessionState = appContext.forumManager.getSessionState(moduleId);

        // Views are found through the activity rather than through getView.
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);

        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        statisticsTask = new StatisticsLoadTask();
        statisticsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; the result code and data are ignored.
        if (requestCode == 111) {
            // refresh the page
            statisticsTask = new StatisticsLoadTask();
            statisticsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast gives access to forumManager and themeManager, which later callbacks use.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // White as the contrast color means a dark action bar, so the refresh icon is tinted
            // white; otherwise it is tinted grey. Failures are logged and the menu stays inflated.
            if (ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item, com.just.agentweb.R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (appContext.themeManager.isDarkTheme()) {
            // The layout is chosen by theme and inflated without a parent.
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none has been created or the previous one has
                // finished, so repeated taps do not run loads at the same time.
                if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // reload the statistics
                    statisticsTask = new StatisticsLoadTask();
                    statisticsTask.execute();
                }
                break;
		}
		return super.onOptionsItemSelected(item);
	}

    //hide the progress bar
    public class HideProgressListener implements Animation.AnimationListener {

        /**
         * The bar to hide once the fade animation ends.
         */
        public ProgressBar mProgressBar;

        public HideProgressListener(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // make progress bar gone
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Makes sure the fragment's options menu, including refresh, is shown whenever it resumes.
        this.setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // When the view is already gone there is nothing to hide, so the fade is skipped.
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

    public final void showProgress(){
        try{
            // No check on getView here; an exception from a missing view is logged and the load
            // still runs.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A list card with one row per statistic and a titled header, built from the items passed to
     * setItems.
     */
    public class StatisticsCard extends CardWithList {

        public List<ListObject> rows;
        public List<NameValueItem> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        public void setItems(List<NameValueItem> items){
            // Items must be stored before init(), because initChildren builds the rows from them.
            this.items = items;
            init();
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the current theme, like the fragment layout.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            HeaderCard header = new HeaderCard(getContext());
            header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are rebuilt from the items on every call; each row gets the same icon.
            rows = new ArrayList<>();
            for (NameValueItem statistic : items){
                StatRow row = new StatRow(this);
                row.label = statistic.name;
                row.value = statistic.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(com.just.agentweb.R.id.icon);

            final StatRow statRow = (StatRow) object;
            label.setText(statRow.label);
            // Values longer than 20 characters show their first 19 plus "...". A 25-character
            // value therefore shows 22 characters, while a 20-character value is shown whole.
            // Clicking a row shows the full value.
            if (statRow.value.length() > 20) {
                value.setText(statRow.value.substring(0, 19) + "...");
            } else {
                value.setText(statRow.value);
            }
            icon.setImageResource(statRow.iconRes);
            // icon color
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        public class HeaderCard extends CardHeader {

            public HeaderCard(Context context) {
                // The header uses its own layout, which holds an optional icon and a title.
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            public String headerIconUrl;
            @Override
            public void setupInnerViewElements(ViewGroup parent, View convertView) {
                if (convertView != null) {
                    SimpleDraweeView headerImage = convertView.findViewById(R.id.card_header_ico);
                    if (headerImage != null) {
                        // With a null or empty URL the header image is hidden instead of loaded.
                        if (TextUtils.isEmpty(headerIconUrl)) {
                            headerImage.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the header
                                // view is bound again.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(headerIconUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerImage.getController())
                                        .build();
                                headerImage.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView headerTitle = convertView.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle is the text given to setTitle in initCardHeader.
                        headerTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            // The title color follows the theme, like the row layouts.
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class StatRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatRow(Card parentCard) {
                super(parentCard);
                // The listener is attached in the constructor, so every row is clickable from
                // creation.
                setupClick();
            }

            /**
             * Shows the full value in a toast when the row is clicked
             */
            public final void setupClick() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        final StatRow statRow = (StatRow) object;
                        // The toast shows the stored value, which is never truncated, so it shows
                        // what the row may have cut short.
                        Toast.makeText(appContext, statRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void initCard() {

        }
    }
}
