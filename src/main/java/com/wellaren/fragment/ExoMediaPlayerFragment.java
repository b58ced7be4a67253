/*
 * Builds one ExoPlayer per fragment in onCreate for the URI in the hosting activity's intent and
 * starts it, while each onCreateView wraps that same player in a new PlayerView. A main-thread
 * Handler holds at most one pending sleepTimer; onDestroy cancels it before releasing the player.
 * The static helpers take a fragment and act on its player, handler or activity.
 */
package com.wellaren.fragment;

import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.termmetro.social.plus.R;
import com.wellaren.activity.MenuBottomSheetDialog;

import app.ui.PlayerMenuItemListener;
import app.widget.menu.sheet.MenuSheetView;

/**
 * Plays its activity's intent URI with ExoPlayer; the menu casts, or opens a sheet with the sleep
 * timer, the playback speed and picture-in-picture.
 */
public class ExoMediaPlayerFragment extends Fragment {
    /**
     * The choices of R.array.sleep_timer_choices and R.array.playback_speed_choices.
     */
    public static final int[] TIMER_MINUTES = {0, 15, 30, 60};
    /**
     * Indexed by the speed dialog's choice: which 2 plays at 1.5 times normal speed.
     */
    public static final float[] SPEEDS = {0.5f, 1f, 1.5f, 2f};
    public SimpleExoPlayer player;
    /**
     * Bound to the main looper, so sleepTimer runs on the main thread, where the player is built
     * and used.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable sleepTimer = new Runnable() {
        @Override
        public void run() {
            // Pauses only, so the media stays loaded and play continues from the same point.
            player.pause();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built in onCreate, not in onCreateView, so the player outlives view rebuilds and keeps
        // playing.
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        player.setMediaItem(MediaItem.fromUri(requireActivity().getIntent().getData()));
        player.prepare();
        player.play();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlayerView playerView = new PlayerView(requireContext());
        playerView.setPlayer(player);
        return playerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled before release, so a pending timer never reaches a released player.
        handler.removeCallbacks(sleepTimer);
        player.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exo_media_player_option_menu, menu);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_cast));
        // The cast button lists only routes that accept remote playback.
        provider.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_more) {
            MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(requireContext());
            dialog.setContentView(new MenuSheetView(requireContext(), R.menu.exo_media_player_menu, new PlayerMenuItemListener(this, dialog)));
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses playback once the chosen time has passed; "Off" cancels a running timer.
     */
    public static void showTimerDialog(final ExoMediaPlayerFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.sleep_timer).setItems(R.array.sleep_timer_choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing first keeps at most one timer pending, so a new choice replaces the old
                // one, and the 0-minute entry only cancels.
                fragment.handler.removeCallbacks(fragment.sleepTimer);
                if (TIMER_MINUTES[which] > 0) {
                    // Minutes times 60000 as a long: 30 gives 1,800,000 ms.
                    fragment.handler.postDelayed(fragment.sleepTimer, TIMER_MINUTES[which] * 60000L);
                }
            }
        }).show();
    }

    public static void showSpeedDialog(final ExoMediaPlayerFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.playback_speed).setItems(R.array.playback_speed_choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.player.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
            }
        }).show();
    }

    public static void startPictureInPicture(ExoMediaPlayerFragment fragment) {
        // Uses default parameters; PictureInPictureParams needs API 26 or higher.
        fragment.requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }
}
