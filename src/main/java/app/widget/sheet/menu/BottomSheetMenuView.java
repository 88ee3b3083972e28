/*
 * Builds a vertical list of text rows from a menu resource. The resource is inflated into the Menu
 * of a PopupMenu that is never shown, only to read its items. Each visible item whose id is not in
 * the hidden list becomes a row that reports taps to the listener given at construction. An
 * optional title row comes first and has no click handler. The dark flag picks white or black text
 * for every row.
 */
package app.widget.sheet.menu;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.core.common.DimenHelper;

/** A menu shown as rows in a bottom sheet: the menu's visible items less the hidden ids; a tap calls back. */
public class BottomSheetMenuView extends LinearLayout {

    public enum Mode {LIST}

    public final Activity activity;
    public final Mode mode;
    public final String title;
    public final MenuItem.OnMenuItemClickListener listener;
    public final boolean dark;

    public BottomSheetMenuView(Activity activity, Mode mode, String title, MenuItem.OnMenuItemClickListener listener, boolean dark) {
        super(activity);
        this.activity = activity;
        this.mode = mode;
        this.title = title;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // The PopupMenu only supplies an empty Menu to inflate into.
        Menu menu = new PopupMenu(activity, this).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);
        // Clearing first makes a repeated call rebuild the rows instead of appending a second
        // copy.
        removeAllViews();
        if (title != null) {
            addView(row(title));
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // hiddenIds must not be null. An item is dropped if it is invisible in the resource or
            // if its id is listed.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle());
            // The row takes the menu item's id, so callers can find a row with findViewById and
            // the menu id.
            row.setId(item.getItemId());
            // Each lambda captures its own final item. The listener's boolean result is ignored.
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    public TextView row(CharSequence text) {
        TextView row = new TextView(activity);
        // Every row gets 16dp padding on all sides and 16sp text.
        int padding = DimenHelper.dpToPx(activity, 16);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
