/*
 * Shows slider entries as captioned images that Glide fetches from the slider_dashboard uploads
 * folder under API_CARE_URL. Tapping an entry calls image_modal with the same URL, which shows the
 * image again in a dialog with a transparent window background. The dialog closes on a tap on the
 * image area or on cancel. The list is shared by reference with the caller, and clearItem empties
 * it without notifying the adapter.
 */
package id.miroto.client.draivcare.slider;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class SliderDashboard extends RecyclerView.Adapter<SliderDashboard.MyViewHolder>{

    private final Context context;
    private final ArrayList<SliderDashboardModel> recyclerModels;
    private final ColorMatrix matrix = new ColorMatrix();

    public SliderDashboard(Context context, ArrayList<SliderDashboardModel> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }


    /**
     * Inflates slider_draivcare_layout with attachToRoot false because RecyclerView adds the row
     * view itself.
     */
    public SliderDashboard.MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        return new MyViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.slider_draivcare_layout, parent, false)
        );
    }

    /**
     * Clears the shared list only; the caller must notify the adapter for the slider to redraw.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final SliderDashboard.MyViewHolder holder, final int position) {
        // The caption comes from getJudul and is reset on every bind, so recycled rows show the
        // current entry.
        holder.judul.setText(recyclerModels.get(position).getJudul());

        // For example, an image value of a.jpg gives API_CARE_URL followed by
        // uploads/slider_dashboard/a.jpg; the value is appended without any encoding.
        final String imagePath = _global_function.API_CARE_URL+"uploads/slider_dashboard/"+recyclerModels.get(position).getImage();
        Glide.with(context).load(imagePath).into(holder.image);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // imagePath is final so the click listener can capture it, and the dialog loads
                // the same URL the row used.
                image_modal(imagePath);
            }
        });
    }

    /**
     * Builds a fresh dialog on every call from template_image_modal_free; nothing is reused
     * between taps.
     */
    private void image_modal(String imagePath){
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.template_image_modal_free, null);
        ImageView image = alertLayout.findViewById(R.id.image);
        RelativeLayout container_image = alertLayout.findViewById(R.id.container_image);

        // A tap anywhere on container_image closes the dialog, in addition to the back key and
        // outside touches allowed by setCancelable.
        container_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Glide.with(context).load(imagePath).into(image);

        // The window exists once create() has run, so its background can be set before show. A
        // transparent background removes the default dialog frame around the layout.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(alertLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Holds the row's caption, image and container views, found once per inflated row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView judul;
        private final ImageView image;
        private final LinearLayout container;

        MyViewHolder(View view) {
            super(view);
                container = view.findViewById(R.id.container);
                judul = view.findViewById(R.id.judul);
                image = view.findViewById(R.id.image);
        }
    }
}
