/*
 * Shows food-section ad banners as ViewPager pages built from AdsKulinerModel items. Each image is
 * loaded with Glide from the session UPLOAD_PATH value plus a kuliner image path resource. A tap
 * first checks the model's category name: when it is set, the tap opens ListKuliner for that
 * category. Otherwise a jenis of "" or "1" opens a zoomable full-screen image dialog, and any
 * other jenis broadcasts a "kuliner_command" with the link and jenis. The adapter keeps the
 * caller's list by reference, and the click handler reads that list again at tap time.
 */
package id.miroto.client.pager_kuliner_ads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client._sessionManager;
import id.miroto.client.pesan_makanan.list_kuliner.ListKuliner;

import java.util.ArrayList;

public class AdsKulinerAdapter extends PagerAdapter {

    /**
     * The caller's list itself, not a copy; getCount and instantiateItem read it directly.
     */
    private final ArrayList<AdsKulinerModel> models;
    private final Context context;

    /* --------------- Initialize ------------------ */
    public AdsKulinerAdapter(ArrayList<AdsKulinerModel> models, Context context) {
        this.models = models;
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    /**
     * Empties the shared list without notifying the pager, so callers must call
     * notifyDataSetChanged afterwards.
     */
    public void clearItem() {
        models.clear();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key is the page view itself, so a view matches only its own key.
        return view.equals(object);
    }

    /**
     * position is final because the click listener calls models.get(position) when the page is
     * tapped, not when it is built.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View child = LayoutInflater.from(context).inflate(R.layout.pager_ads_kuliner, container, false);

        ImageView gambarAds = (ImageView) child.findViewById(R.id.gambarAds);
        final String image  = models.get(position).getImage();
        final String link   = models.get(position).getLink();
        final String jenis  = models.get(position).getJenis();

        // The parts are joined with no separator, so base B, path P and image "x.jpg" give
        // B+P+"x.jpg".
        Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.ads_kuliner_image_path) + image)
                .into(gambarAds);

        // The category branch wins. A name longer than two characters, such as "Soto", opens
        // ListKuliner even when jenis is set. Names of zero to two characters fall through to the
        // ad handling.
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FITUR : BUKA KATEGORI MAKANAN
                if(models.get(position).getNama_kategori().length() > 2) {
                    // ListKuliner receives TYPE "category", the category name as TITLE and the
                    // kategori_id string as ID.
                    Intent intent = new Intent(context, ListKuliner.class);
                    intent.putExtra("TYPE", "category");
                    intent.putExtra("TITLE", models.get(position).getNama_kategori());
                    intent.putExtra("ID", models.get(position).getKategori_id());
                    context.startActivity(intent);

                // FITUR : BUKA IKLAN
                } else {
                    // An empty or "1" jenis shows the image dialog. Other values are sent as a
                    // "load_ads" command to PesanMakanan.
                    if(jenis.equals("") || jenis.equals("1")) {
                        // Rebuilds the same URL as the banner, but reads the image name from the
                        // model at tap time.
                        String gambar = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.ads_kuliner_image_path) + models.get(position).getImage();
                        showImageOnDialog(gambar, link);
                    } else {
                        // Receivers registered with LocalBroadcastManager for "kuliner_command"
                        // get command "load_ads" plus the link and jenis. Delivery stays within
                        // the app process.
                        Intent intent = new Intent("kuliner_command");
                        intent.putExtra("command", "load_ads");
                        intent.putExtra("link", link);
                        intent.putExtra("jenis", jenis);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        });

        // PagerAdapter requires the adapter to attach the page itself; destroyItem removes the
        // same view.
        container.addView(child, 0);
        return child;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /* --------------- Fullscreen Dialog ------------------ */
    private void showImageOnDialog(String image, String link) {
        // A new dialog is built on every tap. The link button appears only for links longer than
        // two characters.
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.dialog_full_image);

        // set the custom dialog components
        PhotoView photo         = dialog.findViewById(R.id.full_image);
        photo.setZoomable(true);
        ImageButton closeButton = dialog.findViewById(R.id.close_image_dialog);
        Button bukaLink         = dialog.findViewById(R.id.btn_link);

        // passing image
        Glide.with(context)
                .load(image)
                .into(photo);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        bukaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(link);
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    webpage = Uri.parse("https://" + link);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                context.startActivity(intent);
            }
        });

        // Links of zero to two characters, such as "" or "-", hide the button.
        if(link.length() > 2) {
            bukaLink.setVisibility(View.VISIBLE);
        } else {
            bukaLink.setVisibility(View.GONE);
        }

        dialog.show();

        // make width of dialog become full screen
        WindowManager.LayoutParams lp  = new WindowManager.LayoutParams();
        // getWindow may return null; the dialog then keeps its style's size. Otherwise the width
        // is set to full screen and the height follows the content.
        Window window = dialog.getWindow();
        if(window != null) {
            lp.copyFrom(window.getAttributes());
            lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);
    }
}
