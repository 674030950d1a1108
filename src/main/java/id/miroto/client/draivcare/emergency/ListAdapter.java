/*
 * Shows a list of ListModel rows with nama_puskesmas, alamat and distance, and opens a dialog when
 * a row is tapped. onBindViewHolder fills the three text views from the shared recyclerModels list
 * and passes the row's no_telp, location and nama_puskesmas to emergency. In the dialog, btnYa
 * places or dials a phone call to no_telp. btnTidak starts navigation to location, but only when
 * an app in the named package can handle it.
 */
package id.miroto.client.draivcare.emergency;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

    private final Context context;
    /**
     * Held by reference, so any change the owner makes to the list shows up here, and clearItem
     * empties the owner's list as well.
     */
    private final ArrayList<ListModel> recyclerModels;
    private ColorMatrix matrix = new ColorMatrix();

    public ListAdapter(Context context, ArrayList<ListModel> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }


    /**
     * The row layout is inflated with attachToRoot false because RecyclerView adds the returned
     * view to the parent itself.
     */
    public ListAdapter.MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
        return new MyViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.draivcare_emergency_recycler, parent, false)
        );
    }

    /**
     * Only empties the list and calls no notify method, so the caller must notify the adapter
     * before the RecyclerView redraws.
     */
    public void clearItem(){
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final ListAdapter.MyViewHolder holder, final int position) {
        holder.nama_puskesmas.setText(recyclerModels.get(position).getNama_puskesmas());
        holder.alamat.setText(recyclerModels.get(position).getAlamat());
        // The view named location shows the distance string; the location field is used only as
        // the navigation target.
        holder.location.setText(recyclerModels.get(position).getDistance());

        // Tapping the row's container opens the emergency dialog for this row's phone number,
        // location and name.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emergency(recyclerModels.get(position).getNo_telp(), recyclerModels.get(position).getLocation(), recyclerModels.get(position).getNama_puskesmas());
            }
        });
    }

    /**
     * Builds a cancelable dialog from template_emergency whose text ends with nama_puskesmas. Both
     * buttons act on the no_hp and location captured here, and neither button dismisses the
     * dialog.
     */
    public void emergency(final String no_hp, final String location, String nama_puskesmas){
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertLayout = LayoutInflater.from(context).inflate(R.layout.template_emergency, null);
        Button btnYa = alertLayout.findViewById(R.id.btnYa);
        Button btnTidak = alertLayout.findViewById(R.id.btnTidak);

        TextView txt_content = alertLayout.findViewById(R.id.txt_content);
        txt_content.setText("Silahkan pilih opsi berikut ini untuk keperluan akses darurat pada "+nama_puskesmas);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call at once but needs the CALL_PHONE permission. Without
                // it, startActivity throws SecurityException, and the fallback ACTION_DIAL only
                // opens the dialer with the number filled in. For example, no_hp 0211234 becomes
                // the URI tel:0211234.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+ no_hp));
                try {
                    context.startActivity(callIntent);
                } catch (SecurityException e) {
                    context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ no_hp)));
                }
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // location is appended unchanged after q=, so its text decides the navigation
                // target.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+location);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // resolveActivity returns null when no installed app in that package handles the
                // intent. In that case the tap does nothing instead of throwing
                // ActivityNotFoundException.
                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mapIntent);
                }
            }
        });

        alertDialog.setView(alertLayout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }


    /**
     * Looks up each row's views once, when the row is inflated, so binding does not repeat
     * findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder  {
        private final TextView nama_puskesmas;
        private final TextView alamat;
        private final TextView location;
        private final LinearLayout container;

        MyViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            nama_puskesmas = view.findViewById(R.id.nama);
            alamat = view.findViewById(R.id.alamat);
            location = view.findViewById(R.id.location);
        }
    }
}
