/*
 * Stand-in for cardslib's CardWithList (the library is not served by any registry): a card with a
 * header and one row per list object, each row inflated from the child layout and bound by
 * setupChildView; a tap on a row reaches the object's click listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {

    /**
     * Only the click listener here; cardslib's ListObject also declares getObjectId, getParentCard
     * and swipe members.
     */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }

    protected CardHeader mCardHeader;
    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        mChildren = initChildren();
        initCard();
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    public abstract void initCard();

    @Override
    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    @Override
    public void setupContent(ViewGroup parent) {
        final LinearListView list = new LinearListView(getContext());
        parent.addView(list);
        if (mChildren == null) {
            return;
        }
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            final View row = setupChildView(i, object, inflate(getChildLayoutId(), list), list);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(list, row, position, object);
                    }
                }
            });
            list.addView(row);
        }
    }
}
