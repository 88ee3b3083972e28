/*
 * Drives ExoPlayer downloads through the app's DownloadTracker against a local FeedServer serving
 * media files. Each FeedItem is built in memory, and its download is looked up by media URL, which
 * matches its enclosure link here. The request id is the item id as a string. Wait.until pumps the
 * main looper until the wanted Download state shows.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.Requirements;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {

    FeedServer server;
    ApplicationContext appContext;
    DownloadTracker tracker;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; server.base carries it into every enclosure
        // link.
        server = new FeedServer(0, "stubs/feed-server/files").start();
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Never stored in the database: the tests set only the id, the link and an audio type.
     */
    FeedItem episode(long id, String path) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        item.setEnclosureLink(server.base + path);
        item.setEnclosureType("audio/mpeg");
        return item;
    }

    void download(FeedItem item) {
        tracker.download(null, item.getFeedItemId().toString(), "Episode", item.getMediaUrl(), "mp4", new DefaultRenderersFactory(appContext));
    }

    /**
     * -1 means there is no download at all, and it is kept apart from every Download.STATE_ value.
     */
    int state(FeedItem item) {
        Download download = tracker.getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    @Test
    public void aDownloadCompletesAndIsListedUnderItsUriWithItsItemId() {
        FeedItem item = episode(42, "/media.mp3");
        download(item);
        Wait.until(() -> state(item) == Download.STATE_COMPLETED);

        Download download = tracker.getDownloads().get(Uri.parse(server.base + "/media.mp3"));
        // The id is the item id that download() passes as a string; 100% with 16384 bytes means
        // the whole served file arrived.
        assertEquals("42", download.request.id);
        assertEquals(100f, download.getPercentDownloaded(), 0f);
        assertEquals(16384, download.getBytesDownloaded());
    }

    @Test
    public void pauseResumeAndRemoveActOnOneDownload() {
        // downloads wait (queued) while the requirement is unmet
        ExoDownLoadManger.getSingle().downloadManager.setRequirements(new Requirements(Requirements.DEVICE_CHARGING));
        FeedItem first = episode(1, "/media.mp3");
        FeedItem second = episode(2, "/media2.mp3");
        download(first);
        download(second);
        Wait.until(() -> state(first) == Download.STATE_QUEUED && state(second) == Download.STATE_QUEUED);

        // Pausing stops only the first download, and the second stays queued.
        appContext.mediaManager.pauseDownload(first);
        Wait.until(() -> state(first) == Download.STATE_STOPPED);
        assertEquals(Download.STATE_QUEUED, state(second));

        // Requirements(0) demands nothing, so queued downloads start, while the stopped one waits
        // for resume.
        ExoDownLoadManger.getSingle().downloadManager.setRequirements(new Requirements(0));
        Wait.until(() -> state(second) == Download.STATE_COMPLETED);
        assertEquals(Download.STATE_STOPPED, state(first));

        appContext.mediaManager.resumeDownload(first);
        Wait.until(() -> state(first) == Download.STATE_COMPLETED);

        // Removal drops the download from the tracker, so lookups give null, and the finished
        // second download is left alone.
        appContext.mediaManager.removeDownload(first);
        Wait.until(() -> tracker.getDownload(first.getMediaUrl()) == null);
        assertEquals(Download.STATE_COMPLETED, state(second));
        assertNull(tracker.getDownloads().get(Uri.parse(first.getMediaUrl())));
    }
}
