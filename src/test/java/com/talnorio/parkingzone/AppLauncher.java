/*
 * Runs the app's launcher activity under Robolectric with native graphics, then prints the visible
 * texts and writes a PNG of the window. A plate and a location can be set through properties, and
 * either can be left out. The plate is saved before the activity is built, so setup already finds
 * it. The location is fed only after setup. The looper is then drained for about two seconds, so
 * that posted work reaches the views before they are read and drawn.
 */
package com.talnorio.parkingzone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and prints what the screen shows; not part of the test
 * run (see README). Properties: plate, lat and lon (a location fed to the device), screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front, so setup does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String plate = System.getProperty("plate", "");
        // An empty property, which is the default, saves no plate and leaves the app in whatever
        // state it has without one.
        if (!plate.isEmpty()) {
            ParkingSession.savePlate(app, plate);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent rather than being named here, so the
        // run follows whichever activity is declared as the launcher.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // An activity started during setup is only reported by its short class name; the screen
        // that is printed and drawn is still the launcher's own.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opened: " + next.getComponent().getShortClassName());
        }
        if (System.getProperty("lat") != null) {
            TestSupport.feedLocation(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        }
        // 200 rounds of idling with a 10 ms sleep give background threads about two seconds to
        // post back to the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or zero-width view is skipped together with its whole subtree.
        if (!view.isShown() || view.getWidth() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
