/*
 * Shows item photos with their descriptions as ViewPager pages, each with a Glide-loaded image and
 * its text. Tapping a page opens the same image in a full-width, zoomable PhotoView dialog. The
 * model list is held by reference, so the owner fills it and calls notifyDataSetChanged. Pages are
 * created in instantiateItem and removed in destroyItem, and the page view itself is the key
 * object that isViewFromObject compares.
 */
package id.miroto.client.detail_image;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class Adapter extends PagerAdapter  {

    public interface ClickListener {
        void onClick(View v, int position);
    }

    /**
     * Held by reference, not copied: items the caller adds become pages after it calls
     * notifyDataSetChanged.
     */
    private final ArrayList<Model> models;
    private final Context context;

    public Adapter(ArrayList<Model> models, Context context) {
        this.models = models;
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    /**
     * Empties the shared list without notifying the pager, so the caller must call
     * notifyDataSetChanged after refilling it.
     */
    public void clearItem() {
        models.clear();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Passes only for the exact view that instantiateItem returned as the key.
        return view.equals(object) ;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.pager_multisend,container,false);

        ImageView image = view.findViewById(R.id.image);
        TextView deskripsi_barang = view.findViewById(R.id.deskripsi_barang);

        String img = models.get(position).getImage();
        Glide.with(context).load(_sessionManager.getValue(context,"UPLOAD_PATH")+context.getString(R.string.mutisend_image_path)+img).into(image);
        deskripsi_barang.setText(models.get(position).getDeskripsi());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is rebuilt when the page is tapped, from the session value at that
                // moment and the model at the captured position.
                showImageOnDialog(_sessionManager.getValue(context,"UPLOAD_PATH")+context.getString(R.string.mutisend_image_path)+models.get(position).getImage());
            }
        });

        container.addView(view,0);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast holds because instantiateItem returns the same View it added to the container.
        container.removeView((View) object);
    }

    private void showImageOnDialog(String image) {
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.dialog_full_image);

        PhotoView image_view = dialog.findViewById(R.id.full_image);
        image_view.setZoomable(true);

        ImageButton close_btn = dialog.findViewById(R.id.close_image_dialog);

        Glide.with(context).load(image).into(image_view);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // The window attributes are copied and changed after show(), so the displayed dialog gets
        // full width and a height fitted to its content. If getWindow() returns null, the dialog
        // keeps its theme size.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }
}
