/*
 * Supplies rows for a spinner of payment methods, each row showing the method's label and an icon
 * picked by matching the label text against "QRIS", "Tunai" and "Saldo". The closed spinner uses
 * the compact row built in getView, while the opened list uses the fuller row of getDropDownView,
 * which can also show a description line for QRIS. Both methods read labels by position from the
 * same list handed to the ArrayAdapter constructor, so both views show the list as it is when they
 * are drawn.
 */
package id.miroto.client.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

public class SpinnerAdapterMetodeBayar extends ArrayAdapter<String> {
    Context context;
    /**
     * The same list passed to super, kept so both overrides can look up the label for a position.
     */
    ArrayList<String> array_string;
    public SpinnerAdapterMetodeBayar(Context context_, ArrayList<String> array_string_) {
        super(context_, R.layout.deposit_spinner, array_string_);
        context = context_;
        array_string = array_string_;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and cnvtView is not reused; with a null parent the
        // layout's root layout parameters are not applied.
        View row = inflater.inflate(R.layout.metode_bayar_spinner, null);

        TextView nama = (TextView)row.findViewById(R.id.nama);
        TextView deskripsi = (TextView)row.findViewById(R.id.deskripsi);
        ImageView image = (ImageView)row.findViewById(R.id.image);

        nama.setText(array_string.get(position));

        // Matching is on exact, case-sensitive label text; any other label matches no case and
        // keeps the icon and description the layout starts with.
        switch (array_string.get(position)){
            case "QRIS":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.qris, null))
                        .into(image);

                // The fee line appears only when its text is longer than three characters, so a
                // value of length 3 or less hides it and length 4 or more shows it.
                if (_global_function.getBIAYAQRIS().length() > 3) {
                    deskripsi.setVisibility(View.VISIBLE);
                    deskripsi.setText(_global_function.getBIAYAQRIS());
                }else{
                    deskripsi.setVisibility(View.GONE);
                }
            break;

            case "Tunai":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.uang, null))
                        .into(image);
                deskripsi.setVisibility(View.GONE);
            break;

            case "Saldo":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.dompet_digital, null))
                        .into(image);
                deskripsi.setVisibility(View.GONE);
            break;
        }

        return row;
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The compact layout has no description view, so only the label and icon are filled in.
        View row = inflater.inflate(R.layout.metode_bayar_spinner_small, null);

        TextView nama = (TextView)row.findViewById(R.id.nama);
        ImageView image = (ImageView)row.findViewById(R.id.image);

        nama.setText(array_string.get(position));

        switch (array_string.get(position)){
            case "QRIS":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.qris, null))
                        .into(image);

                break;

            case "Tunai":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.uang, null))
                        .into(image);
                break;

            case "Saldo":
                Glide.with(context)
                        .load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.dompet_digital, null))
                        .into(image);
                break;

        }

        return row;
    }
}
