package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.login.LoginActivity;

/**
 * The start command ({@code mvn -B -q test -Dtest=StartTest}): runs the stand-in server, points
 * the app at it, launches the manifest's launcher activity under Robolectric, starts each activity
 * that the app itself starts next (the host's part, no more), and writes a PNG of each screen
 * reached to target/screens/. As a test, it checks that the start shows the sign-in form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /** How long the host waits for the app to start its next activity, in milliseconds. */
    private static final long WAIT = 2000;

    @Test
    public void start() throws Exception {
        MobapiServer server = StandIn.start();
        List<String> screens = new ArrayList<String>();
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap first = null;
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null && screens.size() < 10) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                View decor = activity.getWindow().getDecorView();
                Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(screen));
                String name = (screens.size() + 1) + "-" + type.getSimpleName() + ".png";
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen: target/screens/" + name);
                screens.add(type.getName());
                first = first == null ? screen : first;
                intent = nextStarted(activity);
            }
        } finally {
            server.stop();
        }
        assertEquals(LoginActivity.class.getName(), screens.get(0));
        assertTrue("the sign-in screen shows more than its background", colours(first) > 2);
    }

    /** The next activity of this app that the activity starts, waiting for its background work. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next.getComponent() == null ? null : next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static int colours(Bitmap bitmap) {
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                seen.add(bitmap.getPixel(x, y));
            }
        }
        return seen.size();
    }
}
