/*
 * Helpers shared by the wallet tests. `open` takes the activity the app last started and checks
 * that it is the expected class. It then builds that activity with Robolectric and records the
 * controller in a static list. `controllerOf` finds a recorded controller again so a test can
 * drive lifecycle steps, and `closeAll` tears down every recorded screen and empties the list.
 * `qrText` decodes the bitmap an `ImageView` shows with ZXing, and `pickPicture` drives the upload
 * chooser and answers the gallery request with a freshly written PNG.
 */
package id.miroto.client.deposit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import id.miroto.client.StandIns;

/**
 * What the wallet tests share: the payment screens they open (closed after the test, so their
 * payment polls stop), the text of a QR code on screen, and a picture picked from the gallery.
 */
final class WalletScreens {
    /**
     * Holds controllers in the order `open` built them. The list is static, so it outlives any
     * single screen and is emptied only by `closeAll`.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private WalletScreens() {
    }

    /** Like StandIns.next, keeping the screen to close it after the test. */
    static <T extends Activity> T open(Class<T> screen) {
        // Waits until the app has queued a start, since the screen may be launched from a callback
        // after a tap. `peek` leaves the intent queued so the next line can take it.
        StandIns.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A start of any other screen fails at once and names both classes, instead of building
        // the wrong activity.
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        }
        // `setup` runs create, start and resume with the app's own intent, so the screen gets the
        // extras the app put in it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static ActivityController<?> controllerOf(Activity activity) {
        // Matches by identity. An activity built some other way, for example directly with
        // Robolectric, is not found and fails.
        for (ActivityController<?> c : opened) if (c.get() == activity) return c;
        throw new AssertionError(activity + " was not opened here");
    }

    static void closeAll() {
        // Each controller is paused, stopped and destroyed in that order. The list is then
        // cleared, so a second call does nothing.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
    }

    /** The text of the QR code the image view shows. */
    static String qrText(ImageView view) throws Exception {
        // The cast assumes the view holds a `BitmapDrawable`; any other drawable throws
        // `ClassCastException`.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies all w*h ARGB pixels row by row with stride w into the layout ZXing's luminance
        // source takes. For example, a 200x200 bitmap gives 40000 ints.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // `HybridBinarizer` turns luminance into black and white. `decode` throws if no QR code is
        // found, which surfaces through the declared `Exception`.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Taps the upload button, chooses "Gallery" and picks a small picture. */
    static void pickPicture(Activity screen, int button) throws IOException {
        // Granted before the tap, so any permission check the tap makes sees the permission as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        screen.findViewById(button).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the entry the doc comment calls "Gallery".
        shadowOf(chooser).clickOnItem(0);
        // The choice starts an activity for result. Taking that request here lets the answer below
        // be routed back to it.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        File picture = File.createTempFile("bukti", ".png");
        // A 40x30 bitmap filled with one opaque colour, written out as a PNG that can be read
        // back.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the pick with `RESULT_OK` and a file Uri to the temporary PNG, as the gallery's
        // reply.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }
}
