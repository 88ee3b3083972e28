/*
 * Implementations load the page number passed to onLoadMore. Page 0 is treated as already shown,
 * so the first request asks for page 1.
 */
package app.feed.article;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to within a few rows of its end. */
public abstract class ReadMoreScrollListener extends RecyclerView.OnScrollListener {

    public static final int THRESHOLD = 5;

    public final GridLayoutManager layoutManager;
    public int page;
    public int requestedAt = -1;

    public ReadMoreScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    /** Starts over, as after a reload. */
    public void reset() {
        page = 0;
        requestedAt = -1;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // one request per list length: the next comes once the page has arrived
        if (dy > 0 && count != requestedAt && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count) {
            // Example: with 20 rows and last visible row 15, 15 + 5 >= 20 requests page 1 and
            // records 20, so no request repeats until the row count changes.
            requestedAt = count;
            onLoadMore(++page);
        }
    }
}
