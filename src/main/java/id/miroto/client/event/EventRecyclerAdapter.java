/*
 * Turns the shared list of event models into rows showing an image, a name and a shortened
 * description, and opens the detail screen for a tapped row. The list is the same instance the
 * activity fills, so getItemCount and binding read its current contents, while the activity
 * notifies changes. Each bind rebuilds the image URL and a click listener that copies all twelve
 * model fields into the intent.
 */
package id.miroto.client.event;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._sessionManager;
import id.miroto.client.event.detail.EventDetail;

import java.util.ArrayList;

public class EventRecyclerAdapter extends RecyclerView.Adapter<EventRecyclerAdapter.MyViewHolder> {
    private final Context context;
    /**
     * Kept by reference, not copied, so clears and adds made by the caller show up here.
     */
    private final ArrayList<EventRecyclerModel> recyclerModels;

    public EventRecyclerAdapter(Context context, ArrayList<EventRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public EventRecyclerAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_layout, parent, false));
    }

    /**
     * Empties the shared list without notifying; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void clearItem() {
        this.recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return this.recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull EventRecyclerAdapter.MyViewHolder holder, int position) {
        // The URL joins the stored upload base, the event_image_path string resource and the
        // model's image value with no separator, so each part must carry its own slashes. For
        // example, "up/" + "ev/" + "a.jpg" gives "up/ev/a.jpg".
        String urlPath    = _sessionManager.getValue(context, "UPLOAD_PATH");
        String dir        = context.getString(R.string.event_image_path);
        String folderName = this.recyclerModels.get(position).getImage();

        String url = urlPath + dir + folderName;

        // The view named logo shows the image field, not the logo field.
        Glide.with(this.context).load(url).into(holder.logo);

        holder.nama_event.setText(this.recyclerModels.get(position).getNama_event());

        String deskripsi = this.recyclerModels.get(position).getDeskripsi();
        // Descriptions of 150 characters or more are cut to their first 145 and get "..." added,
        // so a 200-character text shows as 148 characters, while a 149-character one is shown
        // whole.
        if (deskripsi.length() >= 150) {
            deskripsi = this.recyclerModels.get(position).getDeskripsi().substring(0, 145) + "...";
        }

        holder.deskripsi.setText(deskripsi);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras use the same keys as the JSON fields the activity reads, so the detail
                // screen receives every field of the model at the bound position.
                Intent intent = new Intent(EventRecyclerAdapter.this.context, EventDetail.class);

                intent.putExtra("id", EventRecyclerAdapter.this.recyclerModels.get(position).getId());
                intent.putExtra("nama_event", EventRecyclerAdapter.this.recyclerModels.get(position).getNama_event());
                intent.putExtra("deskripsi", EventRecyclerAdapter.this.recyclerModels.get(position).getDeskripsi());
                intent.putExtra("logo", EventRecyclerAdapter.this.recyclerModels.get(position).getLogo());
                intent.putExtra("image", EventRecyclerAdapter.this.recyclerModels.get(position).getImage());
                intent.putExtra("register_button_text", EventRecyclerAdapter.this.recyclerModels.get(position).getRegister_button_text());
                intent.putExtra("register_prompt", EventRecyclerAdapter.this.recyclerModels.get(position).getRegister_prompt());
                intent.putExtra("note_text", EventRecyclerAdapter.this.recyclerModels.get(position).getNote_text());
                intent.putExtra("button_yes", EventRecyclerAdapter.this.recyclerModels.get(position).getButton_yes());
                intent.putExtra("button_no", EventRecyclerAdapter.this.recyclerModels.get(position).getButton_no());
                intent.putExtra("register_done_message", EventRecyclerAdapter.this.recyclerModels.get(position).getRegister_done_message());
                intent.putExtra("array_level_desc", EventRecyclerAdapter.this.recyclerModels.get(position).getArray_level_desc());

                EventRecyclerAdapter.this.context.startActivity(intent);
            }
        });
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final TextView nama_event;
        private final TextView deskripsi;
        private final ImageView logo;

        MyViewHolder(View itemView) {
            super(itemView);

            container  = itemView.findViewById(R.id.container);
            nama_event = itemView.findViewById(R.id.nama_event);
            deskripsi  = itemView.findViewById(R.id.deskripsi);
            logo       = itemView.findViewById(R.id.logo);
        }
    }
}
