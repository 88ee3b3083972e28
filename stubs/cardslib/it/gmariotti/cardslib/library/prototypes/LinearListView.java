/*
 * Stand-in for cardslib's LinearListView (the library is not served by any registry): a vertical
 * list of child rows that are all laid out at once.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

    /**
     * Rows are added directly; cardslib's LinearListView builds them from a ListAdapter set on it.
     */
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
