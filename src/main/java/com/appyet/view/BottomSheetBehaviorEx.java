/*
 * Adds only the constructor that CoordinatorLayout calls when a layout names this class as a
 * view's behaviour; everything else is BottomSheetBehavior's own.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The article sheet's behaviour, set from the layout. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
