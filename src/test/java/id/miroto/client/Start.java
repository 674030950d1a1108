/*
 * Runs the app without a device. main hands the nested Launch class to JUnit, so that
 * RobolectricTestRunner builds the Android environment, and prints every failure trace. Launch
 * builds the Dashboard and then keeps building whatever activity the current one asks for, until
 * none is pending. The last screen built is the one reported, and its visible texts and a drawn
 * image of its window are written out.
 */
package id.miroto.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: Robolectric is the app's host here. Starts the stand-in servers, launches
 * the manifest's launcher (Dashboard), follows it to the screen it shows, prints that screen's texts
 * and saves a screenshot as target/start.png.
 */
public class Start {

    public static void main(String[] args) {
        // Goes through JUnit because the Robolectric environment only exists inside a test run by
        // its runner.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // The exit status is 0 only when the run had no failures, so a calling script can check
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            StandIns.backend();
            Activity screen = Robolectric.buildActivity(Dashboard.class).setup().get();
            // A condition that is already true runs the main looper once and returns, so the
            // screen's posted work, including any startActivity, happens first.
            StandIns.idleUntil(() -> true);
            // The host starts whatever the screen asks for, as Android would.
            Intent next;
            // getNextStartedActivity removes the intent it returns, so each request is handled
            // once and the loop ends when none is left.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) continue; // e.g. the system's permission dialog
                // asSubclass throws if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed on so that its extras reach the new screen, as they would
                // on a device.
                screen = Robolectric.buildActivity(type, next).setup().get();
                StandIns.idleUntil(() -> true);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());

            View root = screen.getWindow().getDecorView();
            // createBitmap refuses a zero size, so a window never laid out (0 by 0) still yields a
            // 1 by 1 image.
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Relative to the working directory; FileOutputStream throws if the target folder does
            // not exist.
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // Both INVISIBLE and GONE views are skipped together with all of their children.
            if (view.getVisibility() != View.VISIBLE) return;
            // Buttons are TextViews too, so their labels print; empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Depth first in child order, so texts print roughly from top to bottom of the
                // layout.
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
