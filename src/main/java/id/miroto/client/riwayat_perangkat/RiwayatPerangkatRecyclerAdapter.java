/*
 * Binds RiwayatPerangkatRecyclerModel items from the list shared with RiwayatPerangkat to a row
 * showing the device name, the login-time text and a status line. The status line reads Online
 * only when getIs_login() equals the string "1". Any other value, including "0" or "true", shows
 * Logged Out. The activity builds the device label, and this adapter appends it to either status
 * text.
 */
package id.miroto.client.riwayat_perangkat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.miroto.client.R;

import java.util.ArrayList;

public class RiwayatPerangkatRecyclerAdapter extends RecyclerView.Adapter<RiwayatPerangkatRecyclerAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<RiwayatPerangkatRecyclerModel> recyclerModels;

    public RiwayatPerangkatRecyclerAdapter(Context context, ArrayList<RiwayatPerangkatRecyclerModel> recyclerModels){
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtManufacturerModel;
        private final TextView txtLoginOn;
        private final TextView txtStatus;

        MyViewHolder(View view) {
            super(view);

            txtManufacturerModel = view.findViewById(R.id.txtManufacturerModel);
            txtLoginOn = view.findViewById(R.id.txtLoginOn);
            txtStatus = view.findViewById(R.id.txtStatus);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.riwayat_perangkat_recycler, parent, false);
        return new MyViewHolder(itemView);

    }

    /**
     * Empties the list shared with the activity and sends no change notification itself.
     */
    public void clearItem() {
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.txtManufacturerModel.setText(recyclerModels.get(position).getManufacturer_model());
        holder.txtLoginOn.setText(recyclerModels.get(position).getLogin_on());

        String txtStatus = "";

        // Example: is_login "1" with the label " (Perangkat Saya)" gives "Status : Online
        // (Perangkat Saya)".
        if(recyclerModels.get(position).getIs_login().equals("1")){
            // getDevice_label() is appended directly, and no separator is added here.
            txtStatus = "Status : Online" + recyclerModels.get(position).getDevice_label();
        }else{
            txtStatus = "Status : Logged Out" + recyclerModels.get(position).getDevice_label();
        }

        holder.txtStatus.setText(txtStatus);

    }

}
