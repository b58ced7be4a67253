/*
 * Passes a colour string to Color.parseColor, which throws IllegalArgumentException for text it
 * does not recognise.
 */
package app.base.helper;

import android.graphics.Color;

public class ColorParser {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
