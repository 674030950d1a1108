/*
 * Shows one event whose data arrives as Intent extras, lets the signed-in client reserve it
 * through confirmation dialogs, and saves the tickets the server returns into a local SQLite
 * table. onCreate fills the views from the extras, configures the networking client and reads the
 * session, then calls cek_reservasi to ask the server whether this client has already ordered. The
 * _is_order flag that check sets decides whether the reserve button opens confirm_reservasi_double
 * or goes straight to confirm_reservasi. confirm_reservasi gathers an optional note and level, and
 * kirim_reservasi posts them, rewrites the ticket table from the response and offers a link to the
 * Ticket screen.
 */
package id.miroto.client.event.detail;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.event.ticket.Ticket;
import id.miroto.client.library.TicketHelper;
import id.miroto.client.library._pDialog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetail extends AppCompatActivity{

    /**
     * Values copied from the Intent in onCreate and read later by the dialog and request
     * callbacks; _is_order is a string flag holding "0" or "1" rather than a boolean.
     */
    private String
            _id,
            _image,
            _nama_event,
            _deskripsi,
            _register_button_text,
            _register_prompt,
            _note_text,
            _button_yes,
            _button_no,
            _register_done_message,
            _is_order,
            _array_level_desc
    ;

    private ImageView image;
    private TextView nama_event,deskripsi;
    private Button btnReservasi;
    private ProgressBar loading;
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private TicketHelper sqliteHelper;

    //dialog
    _pDialog pDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sqliteHelper is assigned only in onCreate, so closing it here relies on onCreate having
        // run first.
        sqliteHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_detail);

        //sqlite ticket
        sqliteHelper = TicketHelper.getInstance(this);
        // The table is created before anything else touches it, and kirim_reservasi repeats this
        // call before it clears and inserts rows.
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());

        //network
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // Both connect and read timeouts are 10 seconds, so a stalled request in cek_reservasi or
        // kirim_reservasi ends in its onError callback instead of waiting indefinitely.
        AndroidNetworking.initialize(getApplicationContext(),okHttpClient);
        //session
        sessionManager = new _sessionManager(this);
        // The session map is read once here; the ID and IS_PIN_ACTIVE lookups made later all use
        // this snapshot.
        session = sessionManager.getSession();

        loading = findViewById(R.id.loading);

        //back
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        _id = intent.getStringExtra("id");
        _image = intent.getStringExtra("image");
        _nama_event = intent.getStringExtra("nama_event");
        _deskripsi = intent.getStringExtra("deskripsi");

        _register_button_text = intent.getStringExtra("register_button_text");
        _register_prompt = intent.getStringExtra("register_prompt");
        _note_text = intent.getStringExtra("note_text");
        _button_yes = intent.getStringExtra("button_yes");
        _button_no = intent.getStringExtra("button_no");
        _register_done_message = intent.getStringExtra("register_done_message");
        _array_level_desc = intent.getStringExtra("array_level_desc");
        // Starts at "0" and changes to "1" only after cek_reservasi reports an existing order or
        // kirim_reservasi succeeds.
        _is_order = "0";

        image = findViewById(R.id.image);
        nama_event = findViewById(R.id.nama_event);
        deskripsi = findViewById(R.id.deskripsi);
        btnReservasi = findViewById(R.id.btnReservasi);
        btnReservasi.setText(_register_button_text);
        btnReservasi.setVisibility(View.GONE);

        // A button text of "-" hides both the button container and the button; the text extra must
        // be present, because calling equals on a null value throws.
        if(_register_button_text.equals("-")){
            findViewById(R.id.button).setVisibility(View.GONE);
            btnReservasi.setVisibility(View.GONE);
        }else{
            findViewById(R.id.button).setVisibility(View.VISIBLE);
            btnReservasi.setVisibility(View.VISIBLE);
        }

        // The image URL is the UPLOAD_PATH session value, then the event image path string
        // resource, then the image extra, joined with no separator added.
        Glide.with(getApplicationContext())
                .load(_sessionManager.getValue(this,"UPLOAD_PATH")+getString(R.string.event_image_path)+_image)
                .into(image);

        nama_event.setText(_nama_event);
        deskripsi.setText(_deskripsi);

        btnReservasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clients who already ordered get the choice of ordering again or viewing tickets;
                // everyone else goes straight to the reservation form.
                if(_is_order.equals("1")){
                    confirm_reservasi_double(getCurrentFocus());
                }else{
                    confirm_reservasi(getCurrentFocus());
                }
            }
        });

        pDialog = new _pDialog(this,"Mohon Tunggu...");
        pDialog.setCancelable(false);

        // The check runs last, after the click listener is attached; until its response arrives
        // _is_order is still "0", so an early tap opens confirm_reservasi directly.
        cek_reservasi();
    }

    private void cek_reservasi() {
        AndroidNetworking.post(_global_function.API_URL+"event/cek_reservasi/")
                .addBodyParameter("event_id",_id)
                .addBodyParameter("client_id",session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The status field is compared as the string "true", so a JSON boolean
                            // is read through getString and matches only if its text is exactly
                            // true.
                            if(response.getString("status").equals("true")){
                                _is_order = "1";
                            }else{
                                // When no order exists, the container is made visible again only
                                // if the button is meant to be shown, keeping the "-" case hidden.
                                if(!_register_button_text.equals("-")){
                                    findViewById(R.id.button).setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a failed check _is_order stays "0", so the button behaves as if no
                        // order was made.
                        Toast.makeText(getApplicationContext(), "Terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Shown when _is_order is "1": one button leads into the normal reservation form, the other
     * opens the Ticket screen.
     */
    private void confirm_reservasi_double(View view) {
        final AlertDialog alertDialog = new AlertDialog.Builder(EventDetail.this).create();
        final View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);
        final Button btnYa, btnTidak;
        final TextView txt_content;

        btnYa = dialogView.findViewById(R.id.btnYa);
        btnTidak = dialogView.findViewById(R.id.btnTidak);
        txt_content = dialogView.findViewById(R.id.txt_content);

        txt_content.setText("Sebelumnya kamu telah melakukan melakukan pemesanan pada event ini.");
        btnYa.setText("Order Lagi");
        btnTidak.setText("Lihat Tiket");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Dismissing first and then calling confirm_reservasi replaces this dialog with
                // the reservation form rather than stacking the two.
                confirm_reservasi(getCurrentFocus());
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), Ticket.class);
                startActivity(intent);
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Builds the reservation form: a radio group of levels parsed from _array_level_desc and a
     * note field, each shown only when its source text is non-empty, and a confirm button that
     * validates both before calling kirim_reservasi.
     */
    private void confirm_reservasi(View view) {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        final View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm_event, null);
        final Button btnYa, btnTidak;
        final TextView txt_content;
        final EditText txt_note;
        final RadioGroup rg = dialogView.findViewById(R.id.radioGroup);

        // Example: "VIP,Regular" gives items ["VIP","Regular"] and two radio buttons; an empty
        // string still yields one empty item, but the length check below hides the group and adds
        // no buttons.
        String[] items = _array_level_desc.split(",");
        int index = items.length;
        final RadioButton[] rb = new RadioButton[index];
        if(_array_level_desc.length() > 0 ){
            rg.setVisibility(View.VISIBLE);
            int[][] states = new int[][]{new int[]{getResources().getColor(R.color.colorPrimaryDark)}};
            int[] colors = new int[]{getResources().getColor(R.color.colorPrimary)};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            for(int i=0; i<index; i++){
                rb[i] = new RadioButton(EventDetail.this);
                rb[i].setText(items[i]);
                // Each button's id equals its array index, so the checked id read in the confirm
                // handler indexes items directly, e.g. id 1 gives "Regular".
                rb[i].setId(i);
                rb[i].setTextColor(getResources().getColor(R.color.colorText));
                rb[i].setButtonTintList(colorStateList);

                rg.addView(rb[i]);
            }
        }else{
            rg.setVisibility(View.GONE);
        }

        btnYa = dialogView.findViewById(R.id.btnYa);
        btnTidak = dialogView.findViewById(R.id.btnTidak);
        txt_content = dialogView.findViewById(R.id.txt_content);
        txt_note = dialogView.findViewById(R.id.txt_note);

        btnYa.setText(_button_yes);
        btnTidak.setText(_button_no);
        txt_content.setText(_register_prompt);
        txt_note.setHint(_note_text);

        // The same hint length that hides the field here decides in the confirm handler whether a
        // note is required.
        if(_note_text.length() <= 0){
            txt_note.setVisibility(View.GONE);
        }else{
            txt_note.setVisibility(View.VISIBLE);
        }

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IS_PIN_ACTIVE must be present in the session; a value of "0" blocks the order
                // with a toast and leaves the dialog open.
                if(session.get("IS_PIN_ACTIVE").equals("0")){
                    Toast.makeText(getApplicationContext(), "Saldo anda belum aktif", Toast.LENGTH_LONG).show();
                }else{
                    // "-" is sent for any value the form did not ask for.
                    String note="-";
                    String kelas="-";

                    if(_note_text.length() > 0){
                        // A requested note needs at least three characters: "ab" is rejected and
                        // the dialog stays open, while "abc" is accepted.
                        if(txt_note.getText().toString().length() < 3){
                            Toast.makeText(getApplicationContext(), "Data belum lengkap", Toast.LENGTH_SHORT).show();
                            return;
                        }else {
                            note = txt_note.getText().toString();
                        }
                    }

                    if(_array_level_desc.length() > 0){
                        int selectedId = rg.getCheckedRadioButtonId();
                        // -1 means no radio button is checked, so a level must be picked whenever
                        // levels are offered.
                        if(selectedId == -1){
                            Toast.makeText(getApplicationContext(), "Data belum lengkap", Toast.LENGTH_SHORT).show();
                            return;
                        }else{
                            kelas = items[selectedId];
                        }
                    }

                    // The button is disabled and the dialog closed before the request starts, so
                    // this dialog cannot send the same order twice.
                    btnYa.setEnabled(false);
                    dialog.dismiss();
                    kirim_reservasi(note,kelas);
                }
            }
        });

        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Posts the order with the event id, client id, note and level, shows a blocking progress
     * dialog until the server answers, and on success replaces the stored tickets with the
     * returned list.
     */
    private void kirim_reservasi(String note, String kelas) {
        pDialog.show();

        //sqlite
        sqliteHelper.createTable(sqliteHelper.getReadableDatabase());

        AndroidNetworking.post(_global_function.API_URL+"event/kirim_reservasi/")
                .addBodyParameter("event_id",_id)
                .addBodyParameter("client_id",session.get("ID"))
                .addBodyParameter("note_text",note)
                .addBodyParameter("array_level_desc",kelas)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog is dismissed first here and in onError, so it closes
                        // whatever the outcome.
                        pDialog.dismiss();
                        try {
                            if(response.getString("status").equals("true")){
                                //clear
                                sqliteHelper.clearTable();

                                // Setting the flag here means the next button tap offers the
                                // order-again or view-tickets choice.
                                _is_order = "1";

                                JSONArray arr = response.getJSONArray("result");
                                //simpan ke sqlite
                                try {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);

                                        String id = obj.getString("id");
                                        // The second key joins the ticket id and client id with
                                        // "::"; for example id "7" and client_id "12" give
                                        // "7::12".
                                        String id_2 = id + "::" + obj.getString("client_id");
                                        String nama_event = obj.getString("nama_event");
                                        String member = obj.getString("member");
                                        String venue = obj.getString("venue");
                                        String tanggal_event = obj.getString("tanggal_event");
                                        String tanggal_event_desc = obj.getString("tanggal_event_desc");
                                        String ticket_message = obj.getString("ticket_message");
                                        String color = obj.getString("color");
                                        String is_expire = obj.getString("is_expire");

                                        sqliteHelper.insert(
                                                id,
                                                id_2,
                                                nama_event,
                                                member,
                                                venue,
                                                tanggal_event,
                                                tanggal_event_desc,
                                                ticket_message,
                                                color,
                                                is_expire
                                        );
                                    }
                                } catch (JSONException e) {
                                    // A missing field stops inserting the remaining rows, but
                                    // because the error is caught here the success dialog below is
                                    // still shown.
                                    e.printStackTrace();
                                }
                                final AlertDialog alertDialog = new AlertDialog.Builder(EventDetail.this).create();
                                final View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm_single, null);
                                final Button btnOk;
                                final TextView txt_content;

                                btnOk = dialogView.findViewById(R.id.btnOk);
                                txt_content = dialogView.findViewById(R.id.txt_content);

                                // The server's message becomes the dialog text; if it is missing,
                                // the outer catch skips the dialog, although the tickets are
                                // already saved.
                                txt_content.setText(response.getString("message"));
                                btnOk.setText("Lihat Tiket");

                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        Intent intent = new Intent(getApplicationContext(), Ticket.class);
                                        startActivity(intent);
                                    }
                                });

                                alertDialog.setView(dialogView);
                                alertDialog.setCancelable(true);
                                alertDialog.show();

                            }else{
                                // On a non-"true" status the server's message is shown as a toast
                                // and _is_order keeps its earlier value.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        // Connection failures leave _is_order and the ticket table unchanged, and
                        // the client can tap the button again to retry.
                        Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                    }
                });

    }
}
