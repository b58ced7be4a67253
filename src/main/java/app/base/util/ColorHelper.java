/*
 * Derives colours from other colours: a darker shade, and black or white for text on a given
 * background.
 */
package app.base.util;

import android.graphics.Color;

public class ColorHelper {
    /**
     * Scales each channel down by the given fraction, keeping alpha.
     */
    public static int darken(int color, double fraction) {
        // Example: a red channel of 200 with fraction 0.25 keeps 0.75 and becomes 150. The cast
        // truncates, so 201 also gives 150.
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }

    /**
     * White for text on a dark background colour, black on a light one.
     */
    public static int getForegroundColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        // Weighted luminance from 0 to 1. For "#336699" it is (15.249 + 59.874 + 17.442) / 255 ≈
        // 0.36, which is below 0.5, so the text is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
