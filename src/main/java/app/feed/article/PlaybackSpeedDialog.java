/*
 * Shows a single-choice list of layout names for one module, with the module's current layout
 * preselected. A pick is written to the database, passed to the listener, and closes the dialog.
 * Dismissal is also forwarded to an optional dismiss listener.
 */
package app.feed.article;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** The layout chooser of an article list: the choice is saved on the module and reported. */
public class PlaybackSpeedDialog extends DialogFragment {

    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface LayoutChangeListener {
        void onLayoutChanged(String layout);
    }

    /**
     * moduleId, module and listener must be set before the dialog is created: module is read for
     * the preselection, and listener is called without a null check.
     */
    public Long moduleId;
    public Module module;
    public LayoutChangeListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        // A layout not found in LAYOUTS gives index -1, so no item starts checked.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(LAYOUTS, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
                    // The choice is saved before the listener hears of it.
                    appContext.database.updateModuleLayout(moduleId, LAYOUTS[which]);
                    listener.onLayoutChanged(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
