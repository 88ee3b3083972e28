/*
 * Stand-in for cardslib's CardViewNative (the library is not served by any registry): a CardView
 * that draws its Card, the header above the card's content.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Setting a card clears the view and builds its header, if any, then content into vertical
 * LinearLayout.
 */
public class CardViewNative extends CardView {

    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        if (card.getCardHeader() != null) {
            card.getCardHeader().build(content);
        }
        card.setupContent(content);
    }

    /** Draws a new card in place of the current one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
