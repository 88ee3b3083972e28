package com.appyet.manager;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataTheme;

/** The theme that metadata.json sets for the whole app. */
public class ThemeManager {

    public final Metadata metadata;

    public ThemeManager(Metadata metadata) {
        this.metadata = metadata;
    }

    public boolean isDarkTheme() {
        return metadata.MetadataTheme.IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return metadata.MetadataTheme;
    }
}
