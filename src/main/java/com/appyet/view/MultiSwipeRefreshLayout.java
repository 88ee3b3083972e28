/*
 * Overrides the refresh layout's scroll check so that it asks a chosen set of descendants, found
 * by view id, instead of its single child.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Pull to refresh over several children: it starts only when none of them can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set this returns false, and a pull always refreshes. A missing or hidden
        // view is skipped, and -1 asks whether the view can scroll towards its top.
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
