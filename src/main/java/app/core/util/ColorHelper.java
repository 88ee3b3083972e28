package app.core.util;

import android.graphics.Color;

/** Colour arithmetic for theme colours given as "#RRGGBB" strings. */
public final class ColorHelper {

    private ColorHelper() {
    }

    /** White for a dark background colour, black for a light one. */
    public static int getContrastColor(String background) {
        int color = Color.parseColor(background);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
