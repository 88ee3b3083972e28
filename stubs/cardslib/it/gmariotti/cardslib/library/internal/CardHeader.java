/*
 * Stand-in for cardslib's CardHeader (the library is not served by any registry): a header drawn
 * from an inner layout, which subclasses fill in setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {

    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Empty here, so mTitle is never shown; cardslib's version writes it into the inner layout's
     * title view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /** Inflates the inner layout into the parent and lets the subclass fill it. */
    public View build(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(mInnerLayout, parent, false);
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }
}
