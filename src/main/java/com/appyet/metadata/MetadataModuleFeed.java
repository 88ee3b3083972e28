/*
 * Plain fields that Gson fills from one feed entry, tying the feed to its module through ModuleId.
 */
package com.appyet.metadata;

/** A feed of metadata.json; its Id becomes the stored feed's id. */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
