/*
 * Both observable lists call onDownMotionEvent and onUpOrCancelMotionEvent, while only the
 * RecyclerView calls onScrollChanged.
 */
package com.appyet.view.observablescrollview;

/** Hears the scrolling of an observable list. */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
