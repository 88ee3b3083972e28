/*
 * Gson fills it, and FeedCache runs Query for the module whose id equals ModuleId.
 */
package com.appyet.metadata;

/** The SQL that selects the articles of a FeedQuery module. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
