package rock.paper.scissors.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.single.mod.download.ui.MainActivity;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (not a test; the build leaves it out of `mvn test`): serves stubs/cdn
 * on 127.0.0.1:18080 with NanoHTTPD's SimpleWebServer, the stand-in for the game's resource
 * server, starts MainActivity under Robolectric, prints the screen as it changes and, at the end,
 * the intent that launches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test
    public void start() throws Exception {
        Harness.deleteTree(new File("target/game"));
        SimpleWebServer cdn = new SimpleWebServer("127.0.0.1", 18080, new File("stubs/cdn"), true);
        cdn.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            String shown = "";
            Intent launch = null;
            for (long end = System.currentTimeMillis() + 60000L; launch == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                String screen = "status: " + activity.statusText.getText() + " | speed: " + activity.speedText.getText()
                        + " | progress: " + activity.progressBar.getProgress() + "%";
                if (!screen.equals(shown)) {
                    System.out.println(screen);
                    shown = screen;
                }
                launch = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(20L);
            }
            System.out.println(launch == null ? "the game was not launched" : "launch: " + launch);
        } finally {
            cdn.stop();
        }
    }
}
