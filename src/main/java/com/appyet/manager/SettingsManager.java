/*
 * Reads and writes the reader's settings in a private preferences file named settings, which is
 * opened on first use. Each getter falls back either to a fixed value or to the metadata defaults,
 * so a value never written reads as that default. Forum user names, passwords and guest details
 * are kept per module, with the module id appended to the key.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

import app.core.data.model.ForumSessionState;

/** The reader's settings, kept in SharedPreferences; defaults come from metadata.json. */
public class SettingsManager {

    public final Context context;
    public final MetadataSetting defaults;
    public SharedPreferences preferences;

    public SettingsManager(Context context, MetadataSetting defaults) {
        this.context = context;
        this.defaults = defaults;
    }

    public synchronized void ensureLoaded() {
        // Synchronized so two threads arriving first open the file once; later calls only find it
        // set.
        if (preferences == null) {
            preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
    }

    /**
     * Every getter and setter goes through here, so none of them sees a null preferences field.
     */
    public SharedPreferences prefs() {
        ensureLoaded();
        return preferences;
    }

    public String getDefaultLayout() {
        // Falls back to the metadata's DefaultLayout, which is itself null when the JSON lacks it.
        return prefs().getString("DefaultLayout", defaults.DefaultLayout);
    }

    public boolean isHideRead() {
        return prefs().getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        // apply writes to disk in the background, but reads see the new value at once.
        prefs().edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults from metadata, unlike HideRead and MarkUnreadOnStar, which default to false.
        return prefs().getBoolean("ConfirmMarkAllRead", defaults.IsConfirmMarkAllRead);
    }

    /** An index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortOrder() {
        return prefs().getInt("SortOrder", 0);
    }

    public void setSortOrder(int sortOrder) {
        prefs().edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return prefs().getBoolean("MarkUnreadOnStar", false);
    }

    /** 1: search from the menu's icon; 2: from the field in the app bar. */
    public int getSearchMode() {
        return prefs().getInt("SearchMode", 1);
    }

    public String getForumUserName(ForumSessionState state) {
        // The key is the prefix plus the module id, so module 7 reads ForumUserName7; this is null
        // when nothing was ever saved.
        return prefs().getString("ForumUserName" + state.moduleId, null);
    }

    public void setForumUserName(ForumSessionState state, String userName) {
        prefs().edit().putString("ForumUserName" + state.moduleId, userName).apply();
    }

    public String getForumPassword(ForumSessionState state) {
        return prefs().getString("ForumPassword" + state.moduleId, null);
    }

    public void setForumPassword(ForumSessionState state, String password) {
        prefs().edit().putString("ForumPassword" + state.moduleId, password).apply();
    }

    public String getGuestName(ForumSessionState state) {
        return prefs().getString("ForumGuestName" + state.moduleId, null);
    }

    public String getGuestSignature(ForumSessionState state) {
        return prefs().getString("ForumGuestSignature" + state.moduleId, null);
    }

    public void setGuestName(ForumSessionState state, String name) {
        prefs().edit().putString("ForumGuestName" + state.moduleId, name).apply();
    }

    public void setGuestSignature(ForumSessionState state, String signature) {
        prefs().edit().putString("ForumGuestSignature" + state.moduleId, signature).apply();
    }
}
