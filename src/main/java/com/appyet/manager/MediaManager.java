/*
 * Finds an item's download through the app-wide tracker by its media URL. It pauses, resumes or
 * removes that one download through the manager by its request id. Pausing sets a stop reason and
 * resuming clears it to none. It also toggles playerView, which callers must set first; both
 * player methods do nothing while it is null.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Pauses, resumes and removes one item's download, leaving the others going; hides and shows the player sheet. */
public class MediaManager {

    /** MainActivity's article sheet, which hides with the bars while it is collapsed. */
    public View playerView;

    /** The stop reason of a download the reader paused. */
    public static final int STOP_REASON_PAUSED = 1;

    public Download downloadOf(FeedItem item) {
        ExoDownLoadManger single = ExoDownLoadManger.getSingle();
        // Null when the download manager has not been set up or no download exists for the item's
        // URL.
        return single == null ? null : single.getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    public void setStopReason(FeedItem item, int stopReason) {
        Download download = downloadOf(item);
        if (download != null) {
            // A non-null download means getSingle was already set, so this second call can't
            // return null. With a nonzero stop reason the manager stops the download but keeps
            // what was fetched.
            ExoDownLoadManger.getSingle().downloadManager.setStopReason(download.request.id, stopReason);
        }
    }

    public void pauseDownload(FeedItem item) {
        setStopReason(item, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        // STOP_REASON_NONE lets the manager start the download again.
        setStopReason(item, Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem item) {
        Download download = downloadOf(item);
        if (download != null) {
            // Drops the download's record and cached data; the tracker's listener then removes it
            // from the map.
            ExoDownLoadManger.getSingle().downloadManager.removeDownload(download.request.id);
        }
    }

    public void hidePlayer() {
        // Hides only a collapsed sheet, so an expanded one stays on screen;
        // BottomSheetBehavior.from throws when the view carries no bottom sheet behavior.
        if (playerView != null && BottomSheetBehavior.from(playerView).getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            playerView.setVisibility(View.GONE);
        }
    }

    public void showPlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }
}
