/*
 * Plain fields that Gson fills from one module entry of the configuration, named to match its JSON
 * keys.
 */
package com.appyet.metadata;

/** A module of metadata.json; JsonData is the type's own settings as a JSON string. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String JsonData;
}
