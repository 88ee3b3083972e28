/*
 * Starts a FeedServer on a free port, points the stored feeds at it, and runs a full sync to its
 * end.
 */
package testing;

import com.appyet.context.ApplicationContext;

import java.io.IOException;

import feedserver.FeedServer;

/** The feed-site stand-in on a free port, with the stored feeds pointed at it. */
public final class Feeds {

    private Feeds() {
    }

    public static FeedServer serve(ApplicationContext appContext) throws IOException {
        FeedServer server = new FeedServer(0, "stubs/feed-server/files").start();
        // Every occurrence of the fixed local address on port 8082 in a stored Link becomes
        // server.base; links without it stay unchanged.
        appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'http://localhost:8082', ?)", new Object[]{server.base});
        return server;
    }

    public static void syncAll(ApplicationContext appContext) {
        appContext.syncManager.syncAll(true);
        // Returns once no sync is running, or fails after Wait's 20 seconds.
        Wait.until(() -> appContext.getRunningSyncCount() == 0);
    }
}
