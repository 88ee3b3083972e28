/*
 * Stand-in for cardslib's Card (the library is not served by any registry): only the members
 * this app calls. A card is drawn by CardViewNative.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Builds the card's own content into the parent view; a plain card has none. */
    public void setupContent(ViewGroup parent) {
    }

    public CardHeader getCardHeader() {
        // Always null here; cardslib's Card returns the header added with addCardHeader.
        return null;
    }

    protected View inflate(int layoutId, ViewGroup parent) {
        return android.view.LayoutInflater.from(mContext).inflate(layoutId, parent, false);
    }
}
