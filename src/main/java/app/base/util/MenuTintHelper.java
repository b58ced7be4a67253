/*
 * Recolours a menu item's icon from a colour resource.
 */
package app.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTintHelper {
    /**
     * Tints the item's icon with a colour resource.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        // mutate gives the wrapped drawable its own state, so the tint does not spread to other
        // users of the same icon. The item must already have an icon.
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
