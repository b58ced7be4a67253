/*
 * Runs as a JUnit method but serves to show the app: it waits until MainActivity's list fills
 * through the real background calls, saves a screenshot drawn with native graphics at a fixed
 * phone size, and stops the server whatever happens.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import forumserver.ForumServer;

/**
 * Starts the app under Robolectric, its host here: the forum server stand-in on a free loopback
 * port, the forum URL setting pointed at it, then MainActivity. Writes target/app-start.png and
 * prints what the screen lists. Run it with the README's start command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer(0);
        server.start();
        try {
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            // commit, not apply, so the setting is stored before MainActivity starts. A module
            // keeps the URL it saw when first made, so this step must come before the activity.
            app.settings.preferences.edit().putString("forum_url", server.getUrl()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.list);
            // Up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so
            // finished background tasks deliver their results, and sleeps so background threads
            // can run.
            for (int i = 0; i < 200 && list.getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // One more idle lays out the rows set by the last round.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Forum at " + server.getUrl() + "; screen written to " + png.getAbsolutePath());
            System.out.println("MainActivity lists:");
            // Prints only rows laid out as child views, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
            }
        } finally {
            server.stop();
        }
    }
}
