/*
 * Keeps a running scroll offset by adding each scroll's dy and reports it on every scroll. It also
 * reports the direction between touch start and end, as ObservableListView does. dragging is true
 * from a touch's down to its up or cancel, so a scroll reported while it is false did not come
 * from a finger on the list.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how far it scrolled and, when a touch ends, which way. */
public class ObservableRecyclerView extends RecyclerView {

    public ObservableScrollViewCallbacks callbacks;
    public int scrollY;
    public int downScrollY;
    public boolean dragging;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Never reset, so scrollY is only the sum of every dy since the view was made.
        scrollY += dy;
        if (callbacks != null) {
            // firstScroll is true when scrollY was 0 before this step: from 0 with dy 25, scrollY
            // becomes 25 and equals dy.
            callbacks.onScrollChanged(scrollY, scrollY == dy, dragging);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    downScrollY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(ScrollState.of(downScrollY, scrollY));
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
