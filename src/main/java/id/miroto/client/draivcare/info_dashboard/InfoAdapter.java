/*
 * Binds InfoModel rows to image tiles with a caption, loading each image with Glide from a path
 * under API_CARE_URL. Tapping a tile starts WebViewSite with a fixed title, the detail page URL
 * and the item's id as extras. The URL is the same for every row, so the id alone tells rows
 * apart. The list is shared by reference, and clearItem empties it without notifying the adapter.
 */
package id.miroto.client.draivcare.info_dashboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client.WebViewSite;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.MyViewHolder>{

    private final Context context;
    private final ArrayList<InfoModel> recyclerModels;

    public InfoAdapter(Context context, ArrayList<InfoModel> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }


    /**
     * Inflates draivcare_info_row_layout with attachToRoot false because RecyclerView attaches the
     * row itself.
     */
    public InfoAdapter.MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        return new InfoAdapter.MyViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.draivcare_info_row_layout, parent, false)
        );
    }

    /**
     * Empties the caller's list without notifying the adapter, so the caller must trigger a
     * redraw.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final InfoAdapter.MyViewHolder holder, final int position) {
        // The value of getImage() is appended as the last segment after "uploads/info_sehat_image/"
        // under API_CARE_URL.
        Glide.with(context).load(_global_function.API_CARE_URL+"uploads/info_sehat_image/"+recyclerModels.get(position).getImage()).into(holder.categoryImage);
        // The caption is the item's nama, set on every bind so that recycled rows do not keep an
        // old caption.
        holder.categoryText.setText(recyclerModels.get(position).getNama());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts WebViewSite with three string extras under the keys title, url and id;
                // only id changes from row to row.
                Intent loginIntent = new Intent(context, WebViewSite.class);
                loginIntent.putExtra("title", "Details");
                loginIntent.putExtra("url", _global_function.API_CARE_URL+"info_sehat/info_sehat_detail");
                loginIntent.putExtra("id", recyclerModels.get(position).getId());
                context.startActivity(loginIntent);
            }
        });
    }

    /**
     * Caches the tile's container, image and caption views so onBindViewHolder can reuse them
     * without new lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView categoryImage;
        private final TextView categoryText;
        private final LinearLayout container;

        MyViewHolder(View view) {
            super(view);
                container = view.findViewById(R.id.container);
                categoryImage = view.findViewById(R.id.kategori_gambar);
                categoryText = view.findViewById(R.id.kategori_text);
        }
    }
}
