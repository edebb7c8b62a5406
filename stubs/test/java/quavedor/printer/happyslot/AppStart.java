/*
 * The app's start under Robolectric, the host here: Android's launch of the manifest's
 * application and launcher activity, with the stand-in printer paired and its address saved.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package quavedor.printer.happyslot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quavedor.printer.standin.Host;
import quavedor.printer.standin.StandInPrinter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.newProcess();
        StandInPrinter printer = Host.savedPrinter();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Robolectric's setup() drives the launcher activity through create, start, resume and
        // visible at once on this thread, before any of the app's other threads have run.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("App started: " + app.getClass().getName() + ", " + activity.getClass().getName());

        View start = activity.findViewById(R.id.btn_start);
        ImageView connect = activity.findViewById(R.id.iv_bt_connect);
        // The main looper does not run by itself here, so runUntil advances it in 10 ms steps
        // until start is enabled and the connect icon shows the online drawable, and it gives
        // false after 30 s of real time.
        assertTrue("the printer did not come online", Host.runUntil(() -> start.isEnabled()
                && shadowOf(connect.getDrawable()).getCreatedFromResId() == R.drawable.ic_main_bt_on_selector));
        System.out.println("Printer " + printer.getAddress() + " connected and online; start enabled.");

        System.out.println("Screen: " + screenshot(activity, new File("target/app-start.png")));
    }

    static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
