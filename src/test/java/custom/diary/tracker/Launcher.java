/*
 * Uses native graphics on a fixed 360 by 640 dp xhdpi screen, so each drawn PNG holds real pixels
 * at a set size. A single controller drives the activity from setup to destroy.
 */
package custom.diary.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import custom.diary.library.ntb.NavigationTabBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: runs MainActivity in its host, Robolectric, selects each of the five tabs
 * through the tab bar and saves what the screen shows as target/screens/tab-N.png.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start and resume, and visible attaches its
        // window, so the decor view gets a size.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        NavigationTabBar tabBar = activity.findViewById(R.id.ntb_horizontal);
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int tab = 0; tab < 5; tab++) {
            tabBar.getChildAt(tab).performClick();
            // One second of looper time lets the page change finish before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; createBitmap throws on a width or height of
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, "tab-" + tab + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // No rule is attached to this class, so the test destroys the activity itself.
        controller.pause().stop().destroy();
    }
}
