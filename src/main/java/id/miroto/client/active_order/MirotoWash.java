package id.miroto.client.active_order;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.chat.Chat;
import id.miroto.client.mirotoWash.MirotoWashCheckout;
import id.miroto.client.library._pDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one MirotoWash order identified by the ORDERID extra. The delivery status decides which
 * actions are offered: pay with saldo, rate, pick up, cancel, call or chat. It also shows an
 * unread-chat badge fed by Firebase.
 */
public class MirotoWash extends AppCompatActivity {

    private NestedScrollView scroll;
    private LinearLayout content_container, btn_container;
    private SwipeRefreshLayout swipeRefresh;
    private CircleImageView img_mitra;
    private TextView nama_mitra, alamat_mitra, to_address, catatan_service, jasa_desc, metode_pembayaran, tarif;
    private RatingBar rating;
    private ImageView delivery_status;
    private Button btn_bayar_saldo, btn_rating, jemput_cucian;

    private String imagePath;
    /**
     * These fields are null until load succeeds. The click handlers that read them either return
     * early on null or belong to views that load makes visible.
     */
    private String order_id, ID_MITRA, NAMA_MITRA, PHONENUMBER, phone_number, from_address_str, from_latlng_str, jasa_desc_str,
            to_address_str, to_latlng_str, kabupaten_str, IS_JEMPUT, metode_pembayaran_str, tarif_final;
    private TextView txt_chat, txtClue, txtStatus;

    private _pDialog pDialog;
    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    Firebase reference_chat;
    ChildEventListener chatChildEventListener;
    RelativeLayout rl_unread;
    TextView tv_unread;
    /**
     * Unread partner messages seen by the current listener.
     */
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miroto_wash_order);

        pDialog = new _pDialog(this, "Mohon tunggu...");
        order_id = getIntent().getStringExtra("ORDERID");
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // Must run before any Firebase reference is created in unread_listener or clear_firebase.
        Firebase.setAndroidContext(this);

        img_mitra = findViewById(R.id.img_mitra);
        nama_mitra = findViewById(R.id.nama_mitra);
        alamat_mitra = findViewById(R.id.alamat_mitra);
        to_address = findViewById(R.id.to_address);
        catatan_service = findViewById(R.id.catatan_service);
        jasa_desc = findViewById(R.id.jasa_desc);
        metode_pembayaran = findViewById(R.id.metode_pembayaran);
        tarif = findViewById(R.id.tarif);
        rating = findViewById(R.id.rating);
        delivery_status = findViewById(R.id.delivery_status);
        
        content_container = findViewById(R.id.content_container);
        btn_container = findViewById(R.id.btn_container);
        scroll = findViewById(R.id.scroll);

        btn_bayar_saldo = findViewById(R.id.btn_bayar_saldo);
        btn_rating = findViewById(R.id.btn_rating);
        jemput_cucian = findViewById(R.id.jemput_cucian);

        swipeRefresh = findViewById(R.id.swipeRefresh);

        txt_chat = findViewById(R.id.txt_chat);
        txtClue = findViewById(R.id.txtClue);
        txtStatus = findViewById(R.id.txtStatus);


        // Hidden until the first successful response from load.
        content_container.setVisibility(View.GONE);

        img_mitra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image_modal(imagePath);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still defers load to a later pass of the main looper.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                }, 0);
            }
        });

        jemput_cucian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MirotoWash.this, MirotoWashCheckout.class);
                intent.putExtra("COMMAND", "JEMPUT");
                intent.putExtra("SERVICE_ID", ID_MITRA);
                intent.putExtra("NAMA_MITRA", NAMA_MITRA);
                intent.putExtra("ALAMAT", from_address_str);
                intent.putExtra("LOCATION", from_latlng_str);
                // The address pairs are swapped relative to this order: the checkout's
                // ALAMAT/LOCATION get this order's from_* values and FROM_ALAMAT/FROM_LOCATION get
                // its to_* values. Keep this pairing when renaming fields.
                intent.putExtra("FROM_ALAMAT", to_address_str);
                intent.putExtra("FROM_LOCATION", to_latlng_str);
                intent.putExtra("KABUPATEN", kabupaten_str);
                intent.putExtra("ORDER_ID", order_id);

                // Any metode_bayar other than exactly "Tunai" is described as already paid by
                // saldo. This button is only shown in status "3", after load has set
                // metode_pembayaran_str and tarif_final.
                String jasa_desc_temp =
                    metode_pembayaran_str.equals("Tunai") ?
                        "Jemput cucian : " + jasa_desc_str + " atas nama " + _sessionManager.getValue(MirotoWash.this, "FULLNAME") + ", tagihan : " + tarif_final
                        :
                        "Jemput cucian : " + jasa_desc_str + " atas nama " + _sessionManager.getValue(MirotoWash.this, "FULLNAME") + ", telah di bayar menggunakan saldo";

                intent.putExtra("JASA_DESC", jasa_desc_temp);
                startActivity(intent);
            }
        });

        // All action buttons start hidden; the delivery status from load decides which ones
        // appear.
        btn_bayar_saldo.setVisibility(View.GONE);
        btn_rating.setVisibility(View.GONE);
        jemput_cucian.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ORDERID is re-read from the intent and the order is reloaded on every resume, including
        // the first start. This also picks up state changed in checkout or chat.
        order_id = getIntent().getStringExtra("ORDERID");
        load();
    }

    private void load() {

        AndroidNetworking.post(_global_function.API_URL + "service/draivwash_order_load/")
                .addBodyParameter("client_id", _sessionManager.getValue(MirotoWash.this, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.HIGH).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The loading view is hidden on both success and error.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // The content is shown before the status check, so a non-"true" status
                        // leaves the views with whatever text they already held.
                        content_container.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);

                        try {
                            // status is compared as the string "true", not as a JSON boolean.
                            if (response.getString("status").equals("true")) {
                                JSONObject object = response.getJSONObject("order");
                                ID_MITRA = object.getString("service_id");
                                NAMA_MITRA = object.getString("nama_mitra");
                                PHONENUMBER = object.getString("phone_number");
                                // is_jemput is read from the top-level response, not from the
                                // order object.
                                IS_JEMPUT = response.getString("is_jemput");

                                // Must run after ID_MITRA is set above, because the listener path
                                // ends in ID_MITRA and the unread count matches senders against
                                // it. Each successful load detaches the old listener and attaches
                                // a fresh one.
                                unread_listener();

                                nama_mitra.setText(object.getString("nama_mitra"));
                                phone_number = object.getString("phone_number");
                                alamat_mitra.setText(object.getString("alamat"));
                                to_address.setText(object.getString("to_address"));
                                catatan_service.setText(object.getString("catatan_service"));
                                jasa_desc.setText(object.getString("jasa_desc"));

                                metode_pembayaran_str = object.getString("metode_bayar");
                                String temp_metode_bayar = "Pembayaran : " + object.getString("metode_bayar");
                                metode_pembayaran.setText(temp_metode_bayar);

                                // Holds the Rupiah-formatted text, not the raw number. It is used
                                // in the saldo confirmation message and in the checkout
                                // description.
                                tarif_final = _global_function.FormatRupiah(object.getString("tarif_final"));
                                tarif.setText(tarif_final);
                                // rating must be a numeric string. Only JSONException is caught in
                                // this block.
                                rating.setRating(Float.parseFloat(object.getString("rating")));

                                jasa_desc_str = object.getString("jasa_desc");
                                from_address_str = object.getString("from_address");
                                to_address_str = object.getString("to_address");
                                from_latlng_str = object.getString("from_latlng");
                                to_latlng_str = object.getString("to_latlng");
                                kabupaten_str = object.getString("kabupaten");

                                // The full photo URL is kept for the zoom dialog and the rating
                                // dialog.
                                imagePath = _sessionManager.getValue(MirotoWash.this, "UPLOAD_PATH") + getString(R.string.service_image_path) + object.getString("image");
                                Glide.with(MirotoWash.this.getApplicationContext()).load(imagePath).into(img_mitra);

                                String status = object.getString("delivery_status");

                                // Converts 50dp to pixels, with +0.5f rounding to the nearest
                                // pixel. At density 2.0 that is 100.5, which gives 100 px; at 1.5
                                // it is 75.5, which gives 75 px.
                                final float scale = getResources().getDisplayMetrics().density;
                                int padding_in_px = (int) (50 * scale + 0.5f);

                                // Each case sets every button, the hint and the padding
                                // explicitly, because load runs again on resume and refresh and
                                // earlier visibility would otherwise remain. A status outside
                                // "1".."4" leaves the views as they were.
                                switch (status) {
                                    case "1":
                                        txtStatus.setText("Cucian Diterima");

                                        btn_bayar_saldo.setVisibility(View.GONE);
                                        btn_rating.setVisibility(View.GONE);
                                        jemput_cucian.setVisibility(View.GONE);
                                        txtClue.setVisibility(View.GONE);
                                        scroll.setPadding(0,0, 0,0);

                                        Glide.with(MirotoWash.this.getApplicationContext())
                                                .load(ResourcesCompat.getDrawable(
                                                getResources(),
                                                R.drawable.delivery1,
                                                null))
                                                .into(delivery_status);
                                        break;

                                    case "2":
                                        txtStatus.setText("Sedang diproses");

                                        // The saldo pay button is offered only for cash ("Tunai")
                                        // orders, in statuses "2" and "3".
                                        if(object.getString("metode_bayar").equals("Tunai")){
                                            btn_bayar_saldo.setVisibility(View.VISIBLE);
                                        } else {
                                            btn_bayar_saldo.setVisibility(View.GONE);
                                        }

                                        btn_rating.setVisibility(View.GONE);
                                        jemput_cucian.setVisibility(View.GONE);
                                        txtClue.setVisibility(View.GONE);
                                        scroll.setPadding(0,0, 0,0);

                                        Glide.with(MirotoWash.this.getApplicationContext())
                                                .load(ResourcesCompat.getDrawable(
                                                getResources(),
                                                R.drawable.delivery2,
                                                null))
                                                .into(delivery_status);

                                        break;

                                    case"3":
                                        txtStatus.setText("Proses Antar/Jemput");

                                        if(object.getString("metode_bayar").equals("Tunai")){
                                            btn_bayar_saldo.setVisibility(View.VISIBLE);
                                        } else {
                                            btn_bayar_saldo.setVisibility(View.GONE);
                                        }

                                         // In status "3", the rating button appears only when
                                         // is_jemput is "1".
                                         if (IS_JEMPUT.equals("1")) {
                                            btn_rating.setVisibility(View.VISIBLE);
                                        } else {
                                            btn_rating.setVisibility(View.GONE);
                                        }

                                            jemput_cucian.setVisibility(View.VISIBLE);
                                            txtClue.setVisibility(View.VISIBLE);
                                            // Bottom padding is added only in the states that show
                                            // the pickup or rating button, and reset to zero in
                                            // the others.
                                            scroll.setPadding(0,0, 0,padding_in_px);

                                        Glide.with(MirotoWash.this.getApplicationContext())
                                                .load(ResourcesCompat.getDrawable(
                                                getResources(),
                                                R.drawable.delivery3,
                                                null))
                                                .into(delivery_status);

                                        break;

                                    case"4":
                                        txtStatus.setText("Selesai");

                                        btn_bayar_saldo.setVisibility(View.GONE);
                                        // A finished order always shows the rating button and
                                        // hides payment and pickup.
                                        btn_rating.setVisibility(View.VISIBLE);

                                        jemput_cucian.setVisibility(View.GONE);
                                        txtClue.setVisibility(View.GONE);
                                        scroll.setPadding(0,0, 0,padding_in_px);

                                        Glide.with(MirotoWash.this.getApplicationContext())
                                                .load(ResourcesCompat.getDrawable(
                                                getResources(),
                                                R.drawable.delivery4,
                                                null))
                                                .into(delivery_status);

                                        // Runs on every load that returns status "4", so each
                                        // resume or pull-to-refresh of a finished order asks the
                                        // server again and may open the rating dialog again. The
                                        // view argument is not used by penilaian, so a null focus
                                        // is fine.
                                        penilaian(getCurrentFocus());

                                        break;
                                }

                                // The chat preview is loaded only after a successful order load,
                                // because sender labels use NAMA_MITRA.
                                get_chat();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);

                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    public void get_chat() {
        AndroidNetworking.post(_global_function.API_URL + "chat/get/")
                .addBodyParameter("client_id", _sessionManager.getValue(MirotoWash.this, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.HIGH).build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            String temp_chat = "";
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject object = response.getJSONObject(i);

                                String sender;

                                String content = object.getString("content");
                                // Sender "c" is this client. Every other sender is labelled with
                                // the partner's name.
                                if (object.getString("sender").equals("c")) {
                                    sender = "- saya : ";
                                } else {
                                    sender = "- " + NAMA_MITRA + " : ";
                                }

                                // Every line ends with a newline except the last. i == 0 is
                                // checked first, so a single message keeps its trailing newline.
                                // Three messages give "a\nb\nc", one gives "a\n", and an empty
                                // array clears the text.
                                if (i == 0) {
                                    temp_chat += sender + content + "\n";
                                } else if (i == response.length() - 1) {
                                    temp_chat += sender + content;
                                } else {
                                    temp_chat += sender + content + "\n";
                                }
                            }

                            txt_chat.setText(temp_chat);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    public void back(View view) {
        finish();
    }

    public void call_mitra(View view) {

        // phone_number is set only by a successful load, so taps before that do nothing.
        if (phone_number == null)
            return;

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        final View view_confirm = factory.inflate(R.layout.template_confirm, null);

        Button btnYa = view_confirm.findViewById(R.id.btnYa);
        Button btnTidak = view_confirm.findViewById(R.id.btnTidak);
        TextView textView = view_confirm.findViewById(R.id.txt_content);

        String content = "Hubungi via telepon ke " + phone_number + " ?";
        textView.setText(content);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // ACTION_CALL needs the CALL_PHONE permission to be granted at runtime, or
                // startActivity throws a SecurityException: without it the dialer is opened instead.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                if (ContextCompat.checkSelfPermission(MirotoWash.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED)
                    callIntent.setAction(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phone_number));
                startActivity(callIntent);
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView((view_confirm));
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void image_modal(String img) {

        // imagePath is null until load succeeds, so tapping the photo earlier does nothing.
        if (img == null)
            return;

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view_image = factory.inflate(R.layout.template_image_modal_free, null);


        ImageView image = view_image.findViewById(R.id.image);
        RelativeLayout container_image = view_image.findViewById(R.id.container_image);
        container_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        Glide.with(this).load(img).into(image);

        // A transparent window, so only the image layout shows. Tapping its container dismisses
        // the dialog.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(view_image);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void batalkan_order(View view) {

        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogLayout = factory.inflate(R.layout.miroto_wash_order_cancel_feedback, null);

        ImageView goback = dialogLayout.findViewById(R.id.goback);
        Button cancel_btn = dialogLayout.findViewById(R.id.cancel_btn);
        final EditText cancel_text = dialogLayout.findViewById(R.id.cancel_text);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A reason of fewer than 3 characters shows a prompt and leaves the cancel dialog
                // open.
                if (cancel_text.length() < 3) {
                    final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MirotoWash.this).create();
                    LayoutInflater factory = LayoutInflater.from(MirotoWash.this.getApplicationContext());
                    final View view_confirm = factory.inflate(R.layout.template_confirm_single, null);

                    Button btnOk = view_confirm.findViewById(R.id.btnOk);
                    TextView textView = view_confirm.findViewById(R.id.txt_content);
                    textView.setText("Berikan alasan pembatalan kamu...");

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.setView((view_confirm));
                    alertDialog.setCancelable(true);
                    alertDialog.show();

                } else {
                    dialog.dismiss();
                    // lanjut cancel order
                    canceling(cancel_text.getText().toString());
                }
            }
        });

        dialog.setView(dialogLayout);
        // Not cancelable, so the dialog closes only through the back icon or a valid reason.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void canceling(String keterangan_batal) {

        pDialog.setText("Membatalkan order...\nMohon tunggu");
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "service/json_cancel_service/")
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("ket_batal", keterangan_batal)
                .setPriority(Priority.HIGH).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // Any JSON reply is treated as a completed cancel; the response body is not
                    // read. Only a transport or parse error keeps the screen open.
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        Toast.makeText(MirotoWash.this.getApplicationContext(), "Order dibatalkan", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(MirotoWash.this.getApplicationContext(), "Batalkan order gagal", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void konfirm_bayar_saldo(View view) {

        // "0" means saldo is not active. This is checked before the amount, so the toast appears
        // even before the order has loaded.
        if (session.get("IS_PIN_ACTIVE").equals("0")) {
            Toast.makeText(this.getApplicationContext(), "Saldo anda belum aktif", Toast.LENGTH_LONG).show();
            return;
        }

        // tarif_final stays null until load has succeeded once.
        if (tarif_final == null)
            return;

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
        final View view_confirm = factory.inflate(R.layout.template_confirm, null);

        Button btnYa = view_confirm.findViewById(R.id.btnYa);
        Button btnTidak = view_confirm.findViewById(R.id.btnTidak);
        TextView textView = view_confirm.findViewById(R.id.txt_content);

        String msg = "Bayar tagihan menggunakan saldo miroto sebesar " + tarif_final + " ?";
        textView.setText(msg);

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                bayar_saldo();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView((view_confirm));
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void bayar_saldo() {

        if (order_id == null)
            return;

        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "service/draivwash_bayar_saldo/")
                .addBodyParameter("client_id", _sessionManager.getValue(MirotoWash.this, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.MEDIUM).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // On failure the server's message is shown as is.
                            if (response.getString("status").equals("true")) {
                                // Reloads so the new status and button visibility come from the
                                // server.
                                load();
                                Toast.makeText(MirotoWash.this.getApplicationContext(), "Bayar saldo berhasil", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(MirotoWash.this.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Toast.makeText(MirotoWash.this.getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the server whether this order is due for a rating, and opens the rating dialog only on
     * status "true".
     */
    public void penilaian(View view) {

        if (order_id == null)
            return;

        AndroidNetworking.post(_global_function.API_URL + "service/confirm_penilaian/")
                .addBodyParameter("client_id", _sessionManager.getValue(MirotoWash.this, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.MEDIUM).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any other status shows the server's message instead of the dialog.
                            if (response.getString("status").equals("true")) {
                                confirm_penilaian(getCurrentFocus());
                            } else {
                                Toast.makeText(MirotoWash.this.getApplicationContext(),
                                        response.getString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(MirotoWash.this.getApplicationContext(),
                                "Mohon maaf, terjadi kesalahan",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Requires at least one star before submitting. Dismissing the dialog sends nothing.
     */
    public void confirm_penilaian(View view) {
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogLayout = factory.inflate(R.layout.miroto_wash_finish_alert, null);
        Button submitorder = dialogLayout.findViewById(R.id.submitrating);

        CircleImageView driver_img = dialogLayout.findViewById(R.id.img_review);
        Glide.with(MirotoWash.this).load(imagePath).into(driver_img);

        final RatingBar rating_finish = dialogLayout.findViewById(R.id.rating_finish);
        final EditText rating_text = dialogLayout.findViewById(R.id.rating_text);

        submitorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast truncates half stars: 3.5 becomes 3, and 0.5 becomes 0, which is
                // rejected below.
                Integer rating_int = (int) rating_finish.getRating();
                String rating_text_string = rating_text.getText().toString();
                if (rating_int < 1) {
                    Toast.makeText(MirotoWash.this.getApplicationContext(),
                            "Silahkan berikan penilaian kamu",
                            Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    simpan_rating(rating_int, rating_text_string);
                }
            }
        });

        dialog.setView(dialogLayout);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Sends the rating with is_service "1". On success the screen finishes.
     */
    private void simpan_rating(final Integer rating_int, String rating_text_string) {
        pDialog.setText("Mohon tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "zona/order_customer_finish/")
                .addBodyParameter("client_id", _sessionManager.getValue(this, "ID"))
                .addBodyParameter("rating_driver", String.valueOf(rating_int))
                .addBodyParameter("rating_text_driver", String.valueOf(rating_text_string))
                .addBodyParameter("order_id", String.valueOf(order_id))
                .addBodyParameter("is_service", "1")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {

                                // The RATING_APP flag is set only for a 5-star rating when the
                                // server reports has_rating "0".
                                if (rating_int == 5 && response.getString("has_rating").equals("0")) {
                                    _sessionManager.setValue(MirotoWash.this, "RATING_APP", "1");
                                }

                                Toast.makeText(MirotoWash.this.getApplicationContext(),
                                        "Terimakasih telah menggunakan layanan kami",
                                        Toast.LENGTH_LONG).show();

                                // Clears notifications and this order's chat node before the
                                // screen closes.
                                clear_firebase();

                                finish();

                            } else {
                                // On failure the progress dialog is dismissed so the user can
                                // retry.
                                pDialog.dismiss();
                                Toast.makeText(MirotoWash.this.getApplicationContext(),
                                        MirotoWash.this.getString(R.string.system_problem),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(MirotoWash.this.getApplicationContext(),
                                    MirotoWash.this.getString(R.string.system_problem),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        pDialog.dismiss();
                        Log.e("E", anError.toString());
                    }
                });
    }

    private void clear_firebase() {

        // clear notification bar
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only this order's.
        notificationManager.cancelAll();

        // remove the order's chat data from Firebase
        String firebaseServer = _sessionManager.getValue(this, "FIREBASE_SERVER");
        Firebase firebase_fcm = new Firebase(firebaseServer + "chat_order/" + order_id);
        // Deletes the whole chat_order/<order_id> node, including the messages the unread listener
        // watches.
        firebase_fcm.removeValue();
    }

    public void chat(View view) {

        if (order_id == null)
            return;

        // The unread listener is detached before opening the chat, so messages read there are not
        // counted. load re-attaches it when this screen resumes.
        if (reference_chat != null && chatChildEventListener != null) {
            reference_chat.removeEventListener(chatChildEventListener);
        }

        Intent chat = new Intent(MirotoWash.this, Chat.class);
        chat.putExtra("ORDERID", order_id);
        chat.putExtra("TONAME", NAMA_MITRA);
        chat.putExtra("TOMOBILE", ID_MITRA);
        chat.putExtra("TOPHONENUMBER", PHONENUMBER);
        chat.putExtra("TODEVICE_TOKEN", "-");
        startActivity(chat);
    }

    private void unread_listener() {
        rl_unread = findViewById(R.id.rl_unread);
        tv_unread = findViewById(R.id.tv_unread);

        if (reference_chat != null && chatChildEventListener != null) {
            reference_chat.removeEventListener(chatChildEventListener);
        }

        // onChildAdded fires once for every existing child when a listener is attached, so the
        // counter is reset first. Otherwise each reload would add the old unread messages on top
        // of the previous total.
        counter = 0;
        String firebaseServer = _sessionManager.getValue(this, "FIREBASE_SERVER");
        reference_chat = new Firebase(firebaseServer + "chat_order/" + order_id + "/messages/" + _sessionManager.getValue(MirotoWash.this, "REAL_ID") + "/" + ID_MITRA);
        chatChildEventListener =  reference_chat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Children without "mobiles" are skipped. When "mobiles" is present, "readstatus"
                // must be present too, because it is read with toString().
                Map map = dataSnapshot.getValue(Map.class);
                Object mobiles = map.get("mobiles");
                if (mobiles != null) {
                    String mobile_string = mobiles.toString();
                    String read_status_string = map.get("readstatus").toString();

                    if (mobile_string.equals(ID_MITRA)) {
                        if (read_status_string.equals("0")) {
                            // unread message from the partner
                            counter += 1;
                        }
                    }

                    // The count only grows while this listener is attached, because readstatus
                    // changes come through the empty onChildChanged. It is rebuilt from zero on
                    // the next load.
                    if (counter == 0) {
                        // hide rl unread
                        rl_unread.setVisibility(View.GONE);
                        return;
                    } else {
                        // show rl unread and update counter
                        rl_unread.setVisibility(View.VISIBLE);
                        String _count = counter + "";
                        tv_unread.setText(_count);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
}
