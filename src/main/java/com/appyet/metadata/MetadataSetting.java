/*
 * Gson-filled switches and defaults; SettingsManager falls back to IsConfirmMarkAllRead and
 * DefaultLayout for settings never saved.
 */
package com.appyet.metadata;

/** What the app allows, and the defaults of the reader's settings. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsConfirmMarkAllRead;
    public String DefaultLayout;
}
