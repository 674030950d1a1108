/*
 * Supplies the rows of a spinner that pairs each name with a picture loaded by Glide. getView
 * builds the closed spinner and getDropDownView builds the open list, and both build identical
 * rows. Position n reads the name at n from the data list and the image file name at n from the
 * image list, so the two lists must stay index-aligned.
 */
package id.miroto.client.deposit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String>{
        Context context;
        ArrayList<String> nama;
        ArrayList<String> image;

        /**
         * The data list goes to ArrayAdapter and so sets the row count. The image list must hold
         * at least as many entries, or image.get(position) throws IndexOutOfBoundsException.
         */
        public SpinnerAdapter(Context ctx, ArrayList<String> data, ArrayList<String> image) {
                super(ctx, R.layout.deposit_spinner,data);
                this.context = ctx;
                this.nama = data;
                this.image = image;
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // convertView is not reused, so each call inflates a new row and starts a new
                // image load.
                View layout = inflater.inflate(R.layout.deposit_spinner, null);

                TextView username = layout.findViewById(R.id.nama);
                ImageView image = layout.findViewById(R.id.image);

                username.setText(nama.get(position));
                // The URL is plain concatenation of the session's UPLOAD_PATH, the bank_path
                // string resource and the file name, with no separator added between the parts.
                Glide.with(context).load(
                    _sessionManager.getValue(context, "UPLOAD_PATH")+context.getString(R.string.bank_path)+this.image.get(position)
                ).into(image);
                return layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.deposit_spinner, null);

                TextView username = layout.findViewById(R.id.nama);
                ImageView image = layout.findViewById(R.id.image);

                username.setText(nama.get(position));
                Glide.with(context).load(
                _sessionManager.getValue(context, "UPLOAD_PATH")+context.getString(R.string.bank_path)+this.image.get(position)
                ).into(image);
                return layout;
        }

}
