/*
 * Holds feed lists and lookup tables for screens to share, and answers a FeedQuery module's
 * article list by running that module's SQL. The public fields start null and nothing in this
 * class fills them.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds as the lists last loaded them, and the articles of FeedQuery modules. */
public class FeedCache {

    public final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the module's SQL from metadata.json; a module without one lists nothing. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
            // Unboxes the module's Long id, so the module must have one, and the first SQL entry
            // with a matching ModuleId wins. Limit and offset pass straight to the database for
            // paging: limit 20 with offset 40 asks for the third page of twenty.
            if (module.getModuleId() == feedSql.ModuleId) {
                return appContext.database.queryFeedItems(feedSql.Query, limit, offset);
            }
        }
        // A fresh empty list, so callers may add to it.
        return new ArrayList<>();
    }
}
