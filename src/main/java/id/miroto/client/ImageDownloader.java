/*
 * Downloads an image from a URL as a bitmap through Glide and saves it as a JPEG in the shared
 * Pictures/MyApp folder through MediaStore. The work is asynchronous: downloadToGallery returns at
 * once, and save runs later from the Glide target callback once the bitmap has loaded.
 */
package id.miroto.client;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.OutputStream;

public class ImageDownloader {

    public static void downloadToGallery(Context ctx, String url, String fileName) {
        Glide.with(ctx)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Called only after the load succeeds, so save always receives a decoded
                        // bitmap.
                        save(ctx, resource, fileName);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private static void save(Context ctx, Bitmap bmp, String fileName) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MyApp");
            // With IS_PENDING set to 1, the new entry stays hidden from other apps while its bytes
            // are written. It is set back to 0 after the stream closes.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri uri = ctx.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // insert can return null, and in that case nothing is written.
            if (uri != null) {
                try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                    // The quality value 95 is on JPEG's 0–100 scale.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, values, null, null);

            }
        } catch (Exception e) {
            // Failures are only printed, so the caller never learns whether the save worked.
            e.printStackTrace();
        }
    }
}
