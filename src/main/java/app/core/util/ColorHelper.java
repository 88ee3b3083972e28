/*
 * Two pure helpers. getContrastColor weighs the red, green and blue channels by 0.299, 0.587 and
 * 0.114 to pick white or black. darken scales each colour channel by 1 − factor and keeps alpha.
 */
package app.core.util;

import android.graphics.Color;

/** Colour arithmetic for theme colours given as "#RRGGBB" strings. */
public final class ColorHelper {

    private ColorHelper() {
    }

    /** White for a dark background colour, black for a light one. */
    public static int getContrastColor(String background) {
        int color = Color.parseColor(background);
        // Example: "#808080" gives 128 / 255 ≈ 0.502, not below 0.5, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The colour with each channel reduced by the factor (0.2 makes it a fifth darker). */
    public static int darken(int color, double factor) {
        // Each product is truncated, so a channel of 200 with factor 0.2 becomes 160.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - factor)),
                (int) (Color.green(color) * (1 - factor)), (int) (Color.blue(color) * (1 - factor)));
    }
}
