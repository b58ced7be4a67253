/*
 * Plays a generated WAV file in MediaPlayerActivity and checks the options sheet's sleep timer,
 * speed and picture-in-picture items and the cast button's tint. Before each test a file is
 * written to the cache and opened through an ACTION_VIEW intent. The player fragment hosted in
 * android.R.id.content is kept with its activity. tapSheetItem opens the sheet and taps an entry
 * by position; choose then answers the dialog that entry opened, also by position.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.provider.MediaRouteActionProviderEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    public MediaPlayerActivity activity;
    public ExoMediaPlayerFragment fragment;

    /**
     * Opens a one-second silent WAV file the way another app would hand it over.
     */
    @Before
    public void openAudioFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "silence.wav");
        // 44 header bytes plus 8000 data bytes: at 8000 samples per second, mono, one byte per
        // sample, the data lasts one second. The bytes after the header stay as allocate left
        // them, and RIFF requires the little-endian order.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + 8000 is the file length minus the 8-byte RIFF tag and size field. The
        // 16-byte format chunk gives PCM, one channel, 8000 Hz, a byte rate of 8000, 1-byte frames
        // and 8 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav");
        // setup runs create, start and resume, and idling runs what the activity queued before the
        // fragment is looked up.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Opens the menu sheet and taps its item at the given place; the sheet must close first.
     */
    public void tapSheetItem(int index) {
        shadowOf(activity).clickMenuItem(R.id.menu_more);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's list is the first child of its content view. It is measured and laid out at
        // 1080 by 1000 so its item views exist and can be clicked.
        RecyclerView items = (RecyclerView) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 1000);
        items.getChildAt(index).performClick();
        // The sheet must already be closed when the item's click returns, before any idle.
        assertFalse(sheet.isShowing());
    }

    public static void choose(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSleepTimerPausesPlaybackAfterTheChosenTimeAndOffCancelsIt() {
        assertTrue(fragment.player.getPlayWhenReady());
        tapSheetItem(0);
        // Sheet item 0 with answer 1 pauses after 15 minutes: still playing at 14, paused one
        // minute later.
        choose(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(fragment.player.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(fragment.player.getPlayWhenReady());

        fragment.player.play();
        tapSheetItem(0);
        choose(1);
        tapSheetItem(0);
        // Answer 0 of the same dialog cancels the pending timer, so 20 minutes pass without a
        // pause.
        choose(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertTrue(fragment.player.getPlayWhenReady());
    }

    @Test
    public void theSpeedItemChangesThePlayersSpeed() {
        tapSheetItem(1);
        // Sheet item 1 opens the speed choices, and answer 2 sets the speed to 1.5.
        choose(2);
        assertEquals(1.5f, fragment.player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void thePictureInPictureItemEntersIt() {
        // Sheet item 2 enters picture-in-picture directly, with no dialog to answer.
        tapSheetItem(2);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void theCastButtonCarriesTheIndicatorTintedWithThePrimaryColour() throws Exception {
        MediaRouteActionProviderEx provider = (MediaRouteActionProviderEx) MenuItemCompat.getActionProvider(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_cast));
        // Called by hand to create the button that getMediaRouteButton then returns.
        provider.onCreateActionView();
        MediaRouteButton button = provider.getMediaRouteButton();
        // The indicator and its tint are private, so they are read by reflection; if either field
        // is absent, getDeclaredField throws NoSuchFieldException and the test fails.
        Field indicator = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
        indicator.setAccessible(true);
        Drawable drawable = (Drawable) indicator.get(button);
        Field tint = DrawableContainer.DrawableContainerState.class.getDeclaredField("mTintList");
        tint.setAccessible(true);
        // The tint sits in the drawable's constant state, and its default colour must equal
        // R.color.primary.
        assertEquals(activity.getColor(R.color.primary), ((ColorStateList) tint.get(drawable.getConstantState())).getDefaultColor());
    }
}
