/*
 * Multiplies dp by the screen density and rounds, so 10 dp at density 2.75 gives 28 px.
 */
package app.core.common;

import android.content.Context;

/** Converts density-independent pixels to pixels. */
public final class DimenHelper {

    private DimenHelper() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
