/*
 * Starts the forum and feed servers, builds MainActivity, runs a full sync and lets the main
 * looper run three more seconds. It then draws the decor view into a bitmap, writes it as a PNG
 * and prints every visible non-empty text. The servers are stopped in finally, whatever fails.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import feedserver.FeedServer;
import forumserver.ForumServer;
import testing.Feeds;
import testing.Wait;

/**
 * The start: the stand-ins on the ports metadata.json names, MainActivity under Robolectric, a
 * sync, then a screenshot in target/screenshots/main.png and the texts on screen.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Fixed ports, unlike the other tests: no stored link is rewritten here, so the servers
        // must sit where the feeds and forum already point.
        ForumServer forum = new ForumServer(8081, "stubs/forum-server/forum.json").start();
        FeedServer feeds = new FeedServer(8082, "stubs/feed-server/files").start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Feeds.syncAll((ApplicationContext) activity.getApplication());
            // Wait.until pumps the main looper until three seconds of wall time have passed, so
            // work posted after the sync can reach the screen.
            long end = System.currentTimeMillis() + 3000;
            Wait.until(() -> System.currentTimeMillis() > end);
            View decor = activity.getWindow().getDecorView();
            // The @Config screen is 360x640 dp at xhdpi, a factor of 2, so a full-screen decor
            // gives 720x1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels.
            decor.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/main.png");
            // Creates target/screenshots if it does not exist yet.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
            printTexts(decor);
        } finally {
            forum.stop();
            feeds.stop();
        }
    }

    /**
     * Walks the tree depth first, in child order; buttons print too, since a Button is a TextView.
     */
    static void printTexts(View view) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
