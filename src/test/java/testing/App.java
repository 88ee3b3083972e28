/*
 * Helpers that drive MainActivity under Robolectric and read its screens, plus a direct insert of
 * articles. Each UI step idles the main looper first, so posted fragment transactions, dialogs and
 * clicks have run. open and loaded then wait on the fragment's own fields until a list load is
 * over.
 */
package testing;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.DatabaseHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.placement.papers.hub.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.article.FeedArticleListFragment;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Runs MainActivity and its article lists the way a reader would. */
public final class App {

    private App() {
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens a list through the drawer's path and waits until it has loaded. */
    public static FeedArticleListFragment open(MainActivity activity, String type, Long moduleId) {
        activity.openModule(type, moduleId, null, false, true);
        return loaded(activity);
    }

    public static FeedArticleListFragment loaded(MainActivity activity) {
        // Idling first lets the pending fragment transaction commit, so the lookup by tag finds
        // the fragment.
        ShadowLooper.idleMainLooper();
        FeedArticleListFragment fragment = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // The load is over once the adapter is set and listLoadTask is back to null.
        Wait.until(() -> fragment.adapter != null && fragment.listLoadTask == null);
        return fragment;
    }

    public static List<String> titles(FeedArticleListFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : fragment.adapter.getItems()) {
            // Null entries of the adapter are skipped, so only real titles are collected.
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    public static void click(Dialog dialog, int id) {
        // The id must exist in the dialog, or performClick throws a NullPointerException.
        View view = dialog.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static Dialog latestDialog() {
        // Idling first makes a dialog shown by posted work count as the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of a card: the list view that holds them. */
    public static LinearListView rowsOf(View view) {
        // Depth first: the first LinearListView in child order wins, and null means the tree holds
        // none.
        if (view instanceof LinearListView) {
            return (LinearListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LinearListView found = rowsOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each row of a card as "label=value". */
    public static List<String> rowTexts(View card) {
        List<String> texts = new ArrayList<>();
        // A card without a LinearListView makes rows null and this loop throw; every row needs
        // both R.id.row_label and R.id.row_value.
        LinearListView rows = rowsOf(card);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.row_label)).getText() + "=" + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        return texts;
    }

    /** Stores an article published at the given minute. */
    public static FeedItem add(DatabaseHelper db, long feedId, String title, int minute, String enclosure) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        // The same feed and title give the same guid, such as 11/news 5.
        item.setGuid(feedId + "/" + title);
        item.setTitle(title);
        item.setDescription("text of " + title);
        // The multiply is done in long: minute 400 gives 24,000,000 ms, while int arithmetic would
        // overflow past minute 35,791.
        item.setPubDate(new Date(minute * 60000L));
        item.setEnclosureLink(enclosure);
        // The insert's boolean result is dropped, and the item is returned as it was built.
        db.insertFeedItem(item);
        return item;
    }
}
