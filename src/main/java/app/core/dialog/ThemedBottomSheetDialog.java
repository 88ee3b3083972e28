/*
 * Passes the activity and a theme resource straight to BottomSheetDialog, which styles the sheet
 * with that theme.
 */
package app.core.dialog;

import android.app.Activity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog in the light or dark style. */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }
}
