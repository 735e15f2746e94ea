/*
 * Launches the app's launcher activity in Robolectric with native graphics while a local
 * BackendServer and the signalling relay run. It then prints every visible text and saves the
 * window as target/screen.png. The backend starts before Device.prepare and the launch so the
 * app's first requests can reach it. The finally block stops the server even when launching or
 * drawing throws.
 */
package com.ixdanor.video.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.SignallingRelay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on a phone with the replacement backend reachable: prints
 * the texts the screen shows and writes it to target/screen.png. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer(Device.KEY);
        server.start();
        SignallingRelay.ensureStarted();
        try {
            Device.prepare();
            // The activity class is read from the manifest's launcher intent rather than named
            // here, so the test follows whichever activity is declared as the entry point.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
            // A hundred rounds of idling the main looper with 20 ms pauses, about two seconds, let
            // work done on other threads post its results back before the screen is read.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the decor view's laid-out size, and drawing the view into it
            // produces the saved image.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE skips its whole subtree, and empty TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
