package app.core.receiver;

import android.content.Intent;

/** A fragment that hears the broadcasts its receiver gets. */
public interface FragmentCallbacks {
    void onIntentReceived(Intent intent);
}
