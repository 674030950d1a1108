/*
 * Shows a spinner of vehicle-type labels with an icon beside each one. The open drop-down list and
 * the closed spinner each inflate their own row layout. Both take the label at the given position
 * and pick the icon by exact match on "Motor", "Bentor" or "Random". Any other label gets text but
 * no image. The layout id passed to the superclass is not the one either override inflates.
 */
package id.miroto.client.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import id.miroto.client.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Used for system services, resources and Glide requests in both view methods.
     */
    Context context;
    /**
     * The same list given to ArrayAdapter, so getCount and these lookups read the same entries.
     */
    ArrayList<String> tipe_kendaraan;

    public SpinnerAdapter(Context context, ArrayList<String> tipe_kendaraan) {
        // The resource passed here only matters for views ArrayAdapter builds itself. Both views
        // this adapter shows come from its overrides.
        super(context, R.layout.deposit_spinner, tipe_kendaraan);
        this.context = context;
        this.tipe_kendaraan = tipe_kendaraan;
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row on every call and ignores convertView, so no row is recycled. With
        // a null parent, the layout_* attributes on the row's root are not applied.
        View myView = inflater.inflate(R.layout.kendaraan_spinner, null);

        TextView texttitle = myView.findViewById(R.id.nama);
        ImageView imageView = myView.findViewById(R.id.image);

        texttitle.setText(tipe_kendaraan.get(position));
        // A switch on a String uses equals, so matching is exact and case-sensitive. "motor" or
        // "Motor " fall through, and their icon view stays empty. A null entry would throw
        // NullPointerException.
        switch(tipe_kendaraan.get(position)){
            case "Motor" :
                // Glide receives a Drawable that is already loaded and puts it into the ImageView.
                // The request is tied to the adapter's context lifecycle.
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._motor, null)).into(imageView);
                break;
            case "Bentor" :
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._bentor, null)).into(imageView);
                break;
            case "Random" :
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._random, null)).into(imageView);
                break;
        }

        return myView;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the smaller row layout for the closed spinner, and again creates a new view for
        // each call.
        View myView = inflater.inflate(R.layout.kendaraan_spinner_small, null);

        TextView texttitle = myView.findViewById(R.id.nama);
        ImageView imageView = myView.findViewById(R.id.image);

        texttitle.setText(tipe_kendaraan.get(position));
        // Same exact-label mapping as the drop-down, so both views show the same icon for a given
        // entry.
        switch(tipe_kendaraan.get(position)){
            case "Motor" :
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._motor, null)).into(imageView);
                break;
            case "Bentor" :
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._bentor, null)).into(imageView);
                break;
            case "Random" :
                Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable._random, null)).into(imageView);
                break;
        }

        // The returned row is new every time, so edits to a previous row never carry over.
        return myView;    }
}
