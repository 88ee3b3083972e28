/*
 * Loads the whole configuration in one Gson pass from the JSON asset into these public sections
 * and lists, which the managers then read. Gson fills fields by name, so the capitalised field
 * names must match the JSON keys exactly. A key with no field is skipped, and a field with no key
 * stays null.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The app's configuration, read from assets/metadata.json. */
public class Metadata {

    public MetadataTheme MetadataTheme;
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            // Any read or parse failure becomes an unchecked exception carrying the cause, so a
            // broken asset stops the app at load time.
            throw new IllegalStateException("assets/metadata.json can't be read", ex);
        }
    }

    public MetadataModule getModule(long id) {
        for (MetadataModule module : MetadataModules) {
            // A linear search: the first module with the id wins, and null means none.
            if (module.Id == id) {
                return module;
            }
        }
        return null;
    }
}
