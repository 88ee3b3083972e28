/*
 * Reports the start of each touch and, when the touch ends, the direction between the scroll
 * positions at those two moments. It never calls onScrollChanged. The callbacks run before the
 * list handles the event.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that tells its callbacks, when a touch ends, which way it scrolled. */
public class ObservableListView extends ListView {

    public ObservableScrollViewCallbacks callbacks;
    public int downScrollY;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** How far the list has scrolled, by the first row shown and its offset (rows counted as 10000 px). */
    public int scrollPosition() {
        // An estimate that needs no row heights: first row 3 with its top at -40 gives 3*10000+40
        // = 30040, and an empty list gives 0. Only comparisons between two values mean anything.
        return getChildCount() == 0 ? 0 : getFirstVisiblePosition() * 10000 - getChildAt(0).getTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downScrollY = scrollPosition();
                callbacks.onDownMotionEvent();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch is reported the same way as a release.
                callbacks.onUpOrCancelMotionEvent(ScrollState.of(downScrollY, scrollPosition()));
            }
        }
        return super.onTouchEvent(event);
    }
}
