/*
 * Reads the theme from the loaded metadata and colours snackbars with it: the bar takes the action
 * bar colour and the action text takes the floating button colour.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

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

    public void styleSnackbar(Snackbar snackbar) {
        // Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name and throws on any other
        // string.
        snackbar.getView().setBackgroundColor(Color.parseColor(getTheme().ActionBarBgColor));
        snackbar.setActionTextColor(Color.parseColor(getTheme().FloatActionButtonBgColor));
    }
}
