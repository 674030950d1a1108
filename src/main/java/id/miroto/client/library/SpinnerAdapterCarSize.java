/*
 * Shows a spinner of car-size options, each with an image and, in the open list, a
 * passenger-capacity note. Entries are matched by substring, so a label can carry extra text after
 * the model name. The drop-down row shows the full label and fills in the capacity. The closed
 * spinner swaps the label for the bare model name. Labels matching neither model keep whatever the
 * layouts show by default, apart from the title set in the drop-down.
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

public class SpinnerAdapterCarSize extends ArrayAdapter<String> {
    Context context;
    /**
     * The backing labels, the same list handed to ArrayAdapter for counting.
     */
    ArrayList<String> array_string;

    public SpinnerAdapterCarSize(Context context, ArrayList<String> array_string) {
        // car_size_spinner is also the layout getDropDownView inflates by hand.
        super(context, R.layout.car_size_spinner, array_string);
        this.context = context;
        this.array_string = array_string;
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh for each position and not recycled. The null parent means the row root's
        // layout_* attributes are ignored.
        View myView = inflater.inflate(R.layout.car_size_spinner, null);

        TextView texttitle = myView.findViewById(R.id.nama);
        TextView deskripsi = myView.findViewById(R.id.deskripsi);
        ImageView imageView = myView.findViewById(R.id.image);

        texttitle.setText(array_string.get(position));
        // "mirotoCar L" is not a substring of "mirotoCar XL" because the X sits between them. That
        // means the two checks cannot both match, and their order does not matter.
        if(array_string.get(position).contains("mirotoCar L")){
            Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.car_l, null)).into(imageView);
            // Capacity text and visibility are set only in the two matching branches. For other
            // labels the description keeps the layout's default text and visibility.
            deskripsi.setText("Kapasitas 1 - 4 orang");
            deskripsi.setVisibility(View.VISIBLE);
        }else if(array_string.get(position).contains("mirotoCar XL")){
            Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.car_xl, null)).into(imageView);
            deskripsi.setText("Kapasitas 1 - 6 orang");
            deskripsi.setVisibility(View.VISIBLE);
        }

        return myView;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Smaller layout for the closed spinner. It has no description view, so only the model
        // name and image are shown.
        View myView = inflater.inflate(R.layout.car_size_spinner_small, null);

        TextView texttitle = myView.findViewById(R.id.nama);
        ImageView imageView = myView.findViewById(R.id.image);
        // Same order as the drop-down. For example, "mirotoCar XL 20.000" fails the first check
        // and matches the second, so the title becomes just "mirotoCar XL".
        if(array_string.get(position).contains("mirotoCar L")){
            texttitle.setText("mirotoCar L");
            Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.car_l, null)).into(imageView);
        }else if(array_string.get(position).contains("mirotoCar XL")){
            texttitle.setText("mirotoCar XL");
            Glide.with(context).load(ResourcesCompat.getDrawable(context.getResources(), R.drawable.car_xl, null)).into(imageView);
        }
        // When a label matches neither model, the title and image are left as the layout defines
        // them, because texttitle is only set inside the branches.
        return myView;
    }
}
