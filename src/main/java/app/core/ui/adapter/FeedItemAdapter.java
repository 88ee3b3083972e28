/*
 * Adapts a list of FeedItems, in which null entries stand for non-article rows, to a RecyclerView.
 * getItemViewType picks the row kind, onCreateViewHolder builds the view for that kind, and
 * onBindViewHolder fills article rows. An article row shows its texts, up to three images, the
 * star, read fading and the download state. addItems, setItems, refreshItem and removeItem change
 * the list and send the matching notification. Changes made straight to the public list send none,
 * so the RecyclerView falls out of step.
 */
package app.core.ui.adapter;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;
import com.placement.papers.hub.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import com.appyet.manager.SyncManager;

/**
 * The rows of an article list: a header spacer at position 0 (type -1), placeholder rows for
 * the null items after it (type 0, the ad stand-in's view), and the articles, whose view type is
 * the layout they are drawn with (the alternative layout for an article with three images).
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext appContext;
    /**
     * A null list given to the constructor becomes an empty one, but setItems stores its argument
     * as it is.
     */
    public List<FeedItem> items;
    public final Module module;
    public final Hashtable<Long, Feed> feedsById;
    public final Hashtable<Long, Module> modulesById;
    /**
     * Layout resource ids, also used as view types. Resource ids are positive, so they never clash
     * with -1 or 0.
     */
    public final int itemLayout;
    /**
     * A value of -1 turns the three-image layout off.
     */
    public final int altLayout;
    /**
     * Applied as the margin on all four sides of every article row.
     */
    public final int spacingPx;
    public final boolean isGrid;
    public final boolean isList;
    public final String layoutName;
    public final AdHelper adHelper;
    public final int firstPlaceholderPosition;
    public boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int altLayout, int spacingPx, boolean isGrid,
                           boolean isList, String layoutName, AdHelper adHelper, int firstPlaceholderPosition) {
        this.appContext = appContext;
        this.items = items == null ? new ArrayList<FeedItem>() : items;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.itemLayout = itemLayout;
        this.altLayout = altLayout;
        this.spacingPx = spacingPx;
        this.isGrid = isGrid;
        this.isList = isList;
        this.layoutName = layoutName;
        this.adHelper = adHelper;
        this.firstPlaceholderPosition = firstPlaceholderPosition;
    }

    public FeedItem getItem(int position) {
        // Returns null both outside the list and at header or placeholder positions.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with altLayout set, an item whose thumbnail plus two distinct inline images
        // give three entries is drawn with altLayout, and one with two entries with itemLayout.
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -1 : 0;
        }
        return altLayout != -1 && images(item).size() >= 3 ? altLayout : itemLayout;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void addItems(List<FeedItem> more) {
        // start is taken before addAll, so with 20 rows and 10 more the notified range is
        // positions 20 to 29.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void setItems(List<FeedItem> items) {
        // Stores the list itself, not a copy; later changes made to it elsewhere reach the adapter
        // without any notification.
        this.items = items;
        notifyDataSetChanged();
    }

    public void refreshItem(FeedItem item) {
        // An item not in the list is ignored; only its first occurrence is refreshed.
        int position = items.indexOf(item);
        if (position >= 0) {
            // with a payload the row is rebound in place, and no change animation resets its alpha
            notifyItemChanged(position, item);
        }
    }

    public void removeItem(FeedItem item) {
        // Only the first occurrence is removed, and a single-position notification lets the rows
        // below shift with an animation.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The header takes the app bar's height at the moment the row is created; a bar that is
        // missing or not yet laid out gives a height of 0.
        if (viewType == -1) {
            // as high as the bars above the list
            View appBar = parent.getRootView().findViewById(R.id.appBarLayout);
            view = new View(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBar == null ? 0 : appBar.getHeight()));
        } else if (viewType == 0) {
            // Null rows after position 0 get whatever view the AdHelper creates.
            view = adHelper.createAdView(parent.getContext());
        } else {
            // Inflating with the parent but without attaching gives the view the RecyclerView's
            // layout params, which extend MarginLayoutParams, so the cast below holds.
            view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Equal margins on every side put neighbouring rows 2 × spacingPx apart.
            params.setMargins(spacingPx, spacingPx, spacingPx, spacingPx);
        }
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; the row's views are
        // found with findViewById on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and placeholder rows have no data to bind.
        if (item == null) {
            return;
        }
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.item_title)).setText(item.getTitle());
        setText(view, R.id.item_feed, item.getFeed() == null ? null : item.getFeed().getTitle());
        setText(view, R.id.item_date, item.getPubDate() == null ? null
                : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()).toString());
        if (item.getDescription() != null) {
            // fromHtml turns each image into the object replacement character U+FFFC, which is
            // swapped for a space before trimming.
            setText(view, R.id.item_summary, Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ').trim());
        }
        List<String> images = images(item);
        // The first n images fill the first n views and the rest are hidden. With one image,
        // item_image shows it and item_image2 and item_image3 are GONE.
        int[] imageIds = {R.id.item_image, R.id.item_image2, R.id.item_image3};
        for (int i = 0; i < imageIds.length; i++) {
            SimpleDraweeView image = view.findViewById(imageIds[i]);
            if (image != null) {
                image.setVisibility(i < images.size() ? View.VISIBLE : View.GONE);
                if (i < images.size()) {
                    image.setImageURI(Uri.parse(images.get(i)));
                }
            }
        }
        view.findViewById(R.id.item_star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        // Set on every bind, because recycled rows keep the alpha of the item they showed before.
        view.setAlpha(item.getIsRead() ? 0.5f : 1f);
        setText(view, R.id.item_download, downloadText(item));
    }

    /**
     * Hides the view when the text is null or empty so it takes no space, and shows it again
     * otherwise. A layout without that id is skipped.
     */
    public static void setText(View row, int id, String text) {
        TextView view = row.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** The thumbnail, else the images of the text. */
    public static List<String> images(FeedItem item) {
        // The thumbnail comes first, then group 1 of each SyncManager.IMAGE match in the
        // description, in text order, skipping repeats. Example: thumbnail a.jpg and a description
        // with a.jpg and b.jpg give [a.jpg, b.jpg].
        List<String> images = new ArrayList<>();
        if (item.getThumbnailLink() != null) {
            images.add(item.getThumbnailLink());
        }
        if (item.getDescription() != null) {
            Matcher matcher = SyncManager.IMAGE.matcher(item.getDescription());
            while (matcher.find()) {
                if (!images.contains(matcher.group(1))) {
                    images.add(matcher.group(1));
                }
            }
        }
        return images;
    }

    /** What a media row shows of its download: the state, with the percentage while it runs. */
    public String downloadText(FeedItem item) {
        // Any other state, such as removing or restarting, returns null, and setText then hides
        // the label.
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return appContext.getString(R.string.download_queued);
            case Download.STATE_DOWNLOADING:
                // the percentage is unset until the length is known
                return appContext.getString(R.string.downloading) + (item.PercentDownloaded == C.PERCENTAGE_UNSET ? "" : " " + Math.round(item.PercentDownloaded) + "%");
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.downloaded);
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.download_paused);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.download_failed);
            default:
                return null;
        }
    }
}
