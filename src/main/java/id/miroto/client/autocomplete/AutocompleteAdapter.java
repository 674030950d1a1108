/*
 * Supplies place suggestions for an autocomplete field. With an empty query it shows the three
 * newest rows of the local history table in the autocomplete category. Otherwise it asks the app's
 * backend to run a Places autocomplete URL and turns the predictions into AutocompleteModel
 * entries. The Filter drives this: performFiltering runs autocomplete() off the UI thread, which
 * blocks on the request and refills the shared autocompleteList, and publishResults then swaps a
 * snapshot of that list into the adapter. Request failures and empty results leave one placeholder
 * entry, which convertResultToString turns into empty text.
 */
package id.miroto.client.autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.library.HistorySqliteHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteAdapter extends ArrayAdapter<AutocompleteModel> {

    /**
     * Working list supplied by the caller and changed in place: list_history and autocomplete
     * clear and refill it, and the rows reach the adapter's own items only through the filter's
     * snapshot.
     */
    private ArrayList<AutocompleteModel> autocompleteList;
    private HistorySqliteHelper sqliteHelper;
    /**
     * Holds the last history query; it is closed as soon as its rows are copied into the list.
     */
    protected Cursor cursor;

    private Filter autocompleteFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults filterResults = new FilterResults();
            // A null prefix skips the lookup, so the snapshot holds whatever the previous pass
            // left in the list.
            if (prefix != null) {
                autocomplete(prefix.toString());
            }
            // Passes a copy of the working list, so a later pass refilling it does not change what
            // publishResults copies.
            ArrayList<AutocompleteModel> snapshot = new ArrayList<>(autocompleteList);
            filterResults.values = snapshot;
            filterResults.count = snapshot.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear and addAll act on the adapter's internal storage, not on autocompleteList, so
            // the shown rows change only here.
            if (results.values != null) {
                clear();
                addAll((ArrayList<AutocompleteModel>) results.values);
                notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {

            AutocompleteModel tempData = ((AutocompleteModel) resultValue);

            // Placeholder entries (no result, connection problem, loading) must not fill the text field
            if(tempData.getNama() == null || tempData.getNama().toLowerCase().equals("tidak ditemukan") || tempData.getNama().toLowerCase().equals("masalah koneksi internet") || tempData.getNama().toLowerCase().equals("loading")){
                return "";
            }
            else{
                return tempData.getNama();
            }
        }
    };

    public AutocompleteAdapter(@NonNull Context context, @NonNull ArrayList<AutocompleteModel> autocompleteList) {
        // Resource 0 and no objects: the adapter starts empty and getView inflates its own layout.
        super(context, 0);
        this.autocompleteList = autocompleteList;
        // Fills only the backing list; the adapter shows rows once the filter("") call below
        // publishes, and that pass reloads the same history through autocomplete("").
        list_history();
        autocompleteFilter.filter("");
    }

    @Override
    public Filter getFilter() {
        return autocompleteFilter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ImageView iv_location, iv_history;

        // Rows are recycled, so both icons and the distance text are set on every call to
        // overwrite what the previous item left.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_view, parent, false);
        }

        iv_location = convertView.findViewById(R.id.imgLocation);
        iv_history = convertView.findViewById(R.id.imgHistory);

        TextView autocompleteName = convertView.findViewById(R.id.txtAutocompleteNama);
        TextView autocompleteAddress = convertView.findViewById(R.id.txtAutocompleteAlamat);
        TextView autocompleteDistance = convertView.findViewById(R.id.txtDistance);

        AutocompleteModel autocomplete = getItem(position);

        if (autocomplete != null) {

            // Only rows whose id is exactly "history" get the history icon and no distance; every
            // other row, placeholders included, gets the location icon and its distance string.
            if(autocomplete.getId().equals("history")){
                iv_location.setVisibility(View.GONE);
                iv_history.setVisibility(View.VISIBLE);
                autocompleteDistance.setText("");
            }
            else{
                iv_location.setVisibility(View.VISIBLE);
                iv_history.setVisibility(View.GONE);
                autocompleteDistance.setText(autocomplete.getDistance());
            }

            autocompleteName.setText(autocomplete.getNama());
            autocompleteAddress.setText(autocomplete.getAlamat());
        }

        return convertView;
    }

    private void list_history(){
        sqliteHelper = HistorySqliteHelper.getInstance(getContext());
        // Newest first and capped at three: with id_increment values 7, 8, 9 and 10, only 10, 9
        // and 8 are returned, in that order.
        cursor = sqliteHelper.getReadableDatabase().rawQuery("SELECT * FROM history " +
                        "WHERE category = '"+ _global_function.AUUTOCOMPLETE_CATEGORY +"' " +
                        "ORDER BY id_increment DESC LIMIT 3",
                    null);
        cursor.moveToFirst();

        autocompleteList.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            // Columns are read by index and column 0 is skipped, so the table's column order must
            // match this mapping.
            String id_place = cursor.getString(1);
            String primary_text = cursor.getString(2);
            String secondary_text = cursor.getString(3);
            String distance = cursor.getString(4);
            String latitude = cursor.getString(5);
            String longitude = cursor.getString(6);
            String kabupaten = cursor.getString(7);
            String category = cursor.getString(8);

            autocompleteList.add(new AutocompleteModel(id_place, primary_text, secondary_text, distance, latitude, longitude, kabupaten, category));
        }
        cursor.close();
    }

    private void autocomplete(String input) {

        // Cancels any request still tagged "autocomplete", so an older query does not keep running
        // beside this one.
        AndroidNetworking.forceCancel("autocomplete");
        autocompleteList.clear();

        // An empty query falls back to recent history instead of calling the network.
        if(input.equals("")){
            list_history();
        }
        else{
            // Session coordinates are joined as "lat,lng": -6.2 and 106.8 give "-6.2,106.8". The
            // same string serves as the origin for distances and as the centre of the 25000 m
            // radius, limited to Indonesia.
            String LATLNG = _sessionManager.getValue(getContext(), "LATITUDE") + "," +
                        _sessionManager.getValue(getContext(), "LONGITUDE");

            String getUrl = "";
            try {
                // URLEncoder turns spaces into plus signs, so "jalan raya" becomes "jalan+raya"
                // inside the inner URL.
                getUrl = _global_function.PLACES_API_BASE + "/autocomplete/json?sensor=false&components=country:ID&strictbounds" +
                            "&origin="+ LATLNG +"&location="+ LATLNG +"&radius=25000" +
                            "&input=" + URLEncoder.encode(input, "utf8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                autocompleteList.clear();
                autocompleteList.add(new AutocompleteModel(
                        "", "Tidak ditemukan", "Gunakan kata kunci lain", "-","-","-","-","-"));
                return;
            }

            // The finished Places URL is not fetched here but sent as a body parameter to the
            // backend, together with the client id from the session.
            ANRequest mRequest = AndroidNetworking.post(_global_function.API_URL + "google_api/autocomplete/")
                    .addBodyParameter("client_id", _sessionManager.getValue(getContext(),"ID"))
                    .addBodyParameter("url", getUrl)
                    .setPriority(Priority.IMMEDIATE)
                    .setTag("autocomplete")
                    .build();

            // Synchronous call: it blocks the filter's worker thread, not the UI thread, until a
            // response, an error or a cancellation arrives.
            ANResponse response = mRequest.executeForJSONObject();

            if (response.isSuccess()) {

                JSONObject result = (JSONObject) response.getResult();

                // Convert predictions into autocomplete entries
                try {
                    JSONArray predsJsonArray = result.getJSONArray("predictions");
                    if(predsJsonArray.length() > 0){

                        autocompleteList.clear();

                        for (int i = 0; i < predsJsonArray.length(); i++) {
                            String DISTANCE = "-";

                            String alamat = predsJsonArray.getJSONObject(i).getString("description");

                            try{
                                // When distance_meters is absent, the exception is swallowed and
                                // the entry keeps "-" as its distance.
                                DISTANCE = predsJsonArray.getJSONObject(i).getString("distance_meters");
                                DISTANCE = _global_function.DistanceKilometer(DISTANCE) + " Km";
                            }
                            catch (Exception ex){
                                // distance is optional
                            }

                            // structured_formatting is read as a string and parsed again into an
                            // object to get main_text, the short name shown on the first line of
                            // the row.
                            JSONObject structureArray = new JSONObject(predsJsonArray.getJSONObject(i).getString("structured_formatting"));

                            String nama = structureArray.getString("main_text");
                            String place_id = predsJsonArray.getJSONObject(i).getString("place_id");
                            // These fields are not read from the prediction, so they hold "-".
                            String latitude = "-";
                            String longitude = "-";
                            String kabupaten = "-";

                            autocompleteList.add(new AutocompleteModel(place_id, nama, alamat, DISTANCE, latitude, longitude, kabupaten,"-"));
                        }
                    }
                    else{
                        autocompleteList.clear();
                        autocompleteList.add(new AutocompleteModel(
                                "", "Tidak ditemukan", "Gunakan kata kunci lain", "-","-","-","-","-"));
                    }
                } catch (JSONException e) {
                    // A parse failure adds no placeholder: entries added before the failing
                    // prediction stay in the list, which may be empty.
                    Log.e("Places_api", "Cannot process JSON results", e);
                }
            } else {
                Log.e("Autocomplete Error", response.getError().toString());

                autocompleteList.clear();
                autocompleteList.add(new AutocompleteModel(
                        "", "Masalah koneksi internet", "Tidak dapat menemukan alamat", "-","-","-","-","-"));
            }
        }
    }
}
