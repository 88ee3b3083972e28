/*
 * Gson-filled theme values; ThemeManager parses the two colour strings with Color.parseColor.
 */
package com.appyet.metadata;

/** The theme settings of metadata.json. */
public class MetadataTheme {
    public boolean IsDarkTheme;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
}
