/*
 * Offers a back press to one fragment before its activity. onBackPressed pops one entry off the
 * fragment's child back stack and returns true. It returns false when the fragment is not added or
 * its child stack is empty.
 */
package app.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Lets MainActivity's back press step back inside a fragment's own child screens first. */
public class ModuleFragmentHandler {

    public final MainActivity activity;
    public final Fragment fragment;

    public ModuleFragmentHandler(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** True when a child screen was closed. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            // The pop is asynchronous, so true is returned before the entry has left the stack.
            children.popBackStack();
            return true;
        }
        return false;
    }
}
