/*
 * Handles taps in the player's bottom-sheet menu by closing the sheet and then calling the static
 * fragment helper that matches the tapped item: timer, speed or picture-in-picture.
 */
package app.ui;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.termmetro.social.plus.R;

import app.widget.menu.sheet.MenuSheetView;

public class PlayerMenuItemListener implements MenuSheetView.OnMenuItemClickListener {
    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;
    public PlayerMenuItemListener(ExoMediaPlayerFragment fragment, MenuBottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The sheet is closed first, so the timer or speed dialog that follows is not shown on top
        // of it.
        if (dialog.isShowing())
            dialog.dismiss();

        if (item.getItemId() == R.id.menu_exo_media_player_timer) {
            ExoMediaPlayerFragment.showTimerDialog(fragment);
            return true;
        } else if (item.getItemId() == R.id.menu_exo_media_player_speed) {
            ExoMediaPlayerFragment.showSpeedDialog(fragment);
            return true;
        } else if (item.getItemId() == R.id.menu_exo_media_player_pip) {
            ExoMediaPlayerFragment.startPictureInPicture(fragment);
        }
        // Every item, including ids not matched above, is reported as handled.
        return true;
    }
}
