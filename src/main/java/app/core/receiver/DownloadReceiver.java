package app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the end of a sync or download on to the fragment that registered it. */
public class DownloadReceiver extends BroadcastReceiver {

    public final FragmentCallbacks callbacks;

    public DownloadReceiver(FragmentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onIntentReceived(intent);
    }
}
