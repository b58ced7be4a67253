/*
 * Converts density-independent pixels to whole pixels, rounding: 16 dp at density 1.5 becomes 24
 * px.
 */
package app.base.helper;

import android.content.Context;

public class DisplayHelper {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
