/*
 * Shared base for the forum tests: each test gets a fresh forum server and the application object.
 * Its helpers start MainActivity, walk the forum list, find and tap list rows and drain the main
 * looper. Every helper that changes the UI ends with idle(), so a test can assert right after a
 * call. The row helpers first lay the list out at a fixed size, because a ListView only creates
 * child views for rows that fit in its laid-out height.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServer;

/**
 * Starts the forum server stand-in on a free loopback port and points the app's forum URL at it.
 * Background tasks run at once, so idling the main looper finishes every load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    /**
     * Tests that restart the server replace this field, so stopServer stops whichever instance is
     * current.
     */
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ForumServer(0);
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before the test body builds any
        // screen.
        app.settings.preferences.edit().putString("forum_url", server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Saves a sign-in for the module with MainActivity.MODULE_ID; tests call it before starting
     * MainActivity so the screens open signed in.
     */
    public void storeCredentials(String userName, String password) {
        app.credentialStore.store(app.forumManager.getModule(MainActivity.MODULE_ID), userName, password);
    }

    public MainActivity startMain() {
        // setup() runs create, start and resume; the idle that follows lets the first forum list
        // load finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts MainActivity and taps through the forum list along the given forum names.
     */
    public MainActivity browse(String... forums) {
        MainActivity activity = startMain();
        for (String forum : forums) {
            // The root and browse fragments are looked up again for every name, so each tap lands
            // on the list shown after the previous tap.
            ForumRootFragment root = (ForumRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            tapRow(((ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame)).listView, R.id.title, forum);
        }
        return activity;
    }

    /**
     * Picks a view in MainActivity's picker (its index in R.array.views).
     */
    public static void pick(MainActivity activity, int view) {
        // Passing false skips the selection animation; idling then runs the picker's listener and
        // any load it starts.
        activity.viewPicker.setSelection(view, false);
        idle();
    }

    public static ForumTopicFragment topics(MainActivity activity) {
        // The lookup goes two levels deep: the root fragment in content_frame, then the topic
        // fragment in forum_topic_root_frame of its child manager. The cast fails if another
        // fragment sits there.
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    public static void idle() {
        // Runs every task queued on the main looper, including background task results, since
        // those tasks run on the spot.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the row whose view textViewId shows text, as a finger would.
     */
    public static void tapRow(ListView list, int textViewId, String text) {
        View row = row(list, textViewId, text);
        // performItemClick calls the list's item click listener directly with the row, its adapter
        // position and its id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Shows the row above position at the top of the list, then taps position with a finger's down
     * and up, so a row that is no item is not clicked.
     */
    public static void tap(ListView list, int position) {
        // For position 25 the list is scrolled so row 24 is the first visible one, which makes the
        // target child index 1. The list must already be laid out, as scrollToEnd leaves it.
        list.setSelection(position - 1);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int x = list.getWidth() / 2, y = (row.getTop() + row.getBottom()) / 2;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets the list's delayed press and click callbacks run after
        // the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static View row(ListView list, int textViewId, String text) {
        layOut(list);
        // Only attached child rows are searched, so the row must fit in the laid-out height; the
        // first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(textViewId);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test with its text.
        throw new AssertionError(text + " is not listed");
    }

    /**
     * The texts of the rows' view textViewId, laid out tall enough to show every row.
     */
    public static List<String> rowTexts(ListView list, int textViewId) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(textViewId);
            // Rows without that view are skipped, so the list holds only the texts that are shown.
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Scrolls to the list's last row, which loads the next page while more are expected.
     */
    public static void scrollToEnd(ListView list) {
        // getCount includes header and footer rows, so this selects the very last row. Laying out
        // makes the list bind it, and idling finishes any page load that triggers.
        list.setSelection(list.getCount() - 1);
        layOut(list);
        idle();
    }

    public static void layOut(ListView list) {
        // Exactly 1080 by 20000 pixels keeps every row of these tests attached at once, so row and
        // rowTexts see the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }
}
