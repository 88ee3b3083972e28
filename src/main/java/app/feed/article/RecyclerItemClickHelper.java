/*
 * Keeps one helper per RecyclerView, found again through a view tag. It installs click and
 * long-click listeners on each row as the row is attached, and forwards them with the row's
 * adapter position to whichever listeners are set at that moment.
 */
package app.feed.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.placement.papers.hub.R;

/** Taps and long presses on a RecyclerView's rows, by adapter position; one helper per view. */
public class RecyclerItemClickHelper {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    private RecyclerItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is what lets attach return this same helper instead of stacking a second set of
        // row listeners.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Listeners are set on every attach, so recycled rows are covered. The position is
                // looked up at tap time and can be NO_POSITION for a row being removed.
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // Without a long-click listener this returns false, leaving the long press
                // unconsumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerItemClickHelper attach(RecyclerView recyclerView) {
        RecyclerItemClickHelper helper = (RecyclerItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        return helper != null ? helper : new RecyclerItemClickHelper(recyclerView);
    }

    public RecyclerItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
