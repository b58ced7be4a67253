package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServer;

/**
 * Starts the forum server stand-in on a free loopback port and points the app's forum URL at it.
 * Background tasks run at once, so idling the main looper finishes every load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ForumServer(0);
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.preferences.edit().putString("forum_url", server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public void storeCredentials(String userName, String password) {
        app.credentialStore.store(app.forumManager.getModule(MainActivity.MODULE_ID), userName, password);
    }

    public MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of every TextView in the list's rows, row by row, laid out at phone size.
     */
    public static List<String> rowTexts(ListView list, int textViewId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row instanceof ViewGroup ? (TextView) row.findViewById(textViewId) : null;
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
