/*
 * Callbacks a host forwards to a screen; only onBackPressed answers, saying whether the press was
 * consumed.
 */
package app.core.dialog;

/** The current fragment of MainActivity hears the toolbar's click and the back press. */
public interface ToolbarListener {
    void onToolbarClicked();

    /** True when the fragment has handled the back press. */
    boolean onBackPressed();
}
