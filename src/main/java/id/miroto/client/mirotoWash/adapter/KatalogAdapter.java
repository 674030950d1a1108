/*
 * Shows each KatalogModel as one text row in a RecyclerView, with the item label in bold green,
 * then a colon, then the katalog text. The adapter keeps the caller's list by reference, so
 * getItemCount always reflects that list's current size. clearItem only empties the list, so the
 * caller has to notify the adapter afterwards for the rows to disappear.
 */
package id.miroto.client.mirotoWash.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class KatalogAdapter extends RecyclerView.Adapter<KatalogAdapter.MyViewHolder> {

    private final Context context;
    /**
     * The caller's list, not a copy; adding or removing entries through the caller's reference
     * changes what the adapter shows.
     */
    private final ArrayList<KatalogModel> recyclerModels;

    public KatalogAdapter(Context context, ArrayList<KatalogModel> recyclerModels){
        this.context         = context;
        this.recyclerModels  = recyclerModels;
    }

    @NonNull
    @Override
    public KatalogAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params apply.
        View view = layoutInflater.inflate(R.layout.draivwash_katalog_recycler, parent, false);
        return new MyViewHolder(view);
    }

    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final KatalogAdapter.MyViewHolder holder, final int position) {
        //tampilkan text A nya
        String htmlString = "# <b><font color='#00A75A'>"+recyclerModels.get(position).getItem()+" : </font></b>"+recyclerModels.get(position).getKatalog();
        // Html.fromHtml turns the markup into styled text; item and katalog are inserted without
        // escaping, so any markup inside them is rendered too. For item "Cuci" and katalog "Rp
        // 20.000", the row reads "# Cuci : Rp 20.000" with "Cuci :" in bold green.
        holder.txtKatalog.setText(Html.fromHtml(htmlString));
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtKatalog;

        MyViewHolder(View itemView) {
            super(itemView);
            // The lookup runs once per inflated row, so binding does not search the view tree
            // again.
            txtKatalog       = (TextView) itemView.findViewById(R.id.txtKatalog);
        }
    }
}
