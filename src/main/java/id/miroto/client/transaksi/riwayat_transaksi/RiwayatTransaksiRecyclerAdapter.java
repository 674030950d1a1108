/*
 * Binds a list of past transaction records to RecyclerView rows and runs the follow-up actions
 * each row offers. onBindViewHolder builds a title from the category code, a route from the
 * addresses and a coloured status line from the status code. It then decides which action buttons
 * to show and wires their clicks. Each action posts to the server with the session's client ID,
 * shows a waiting dialog while the request runs and answers with a dialog or a toast. Several
 * flows chain two requests: fetching block info opens a confirmation that sends the block,
 * fetching a report opens an editor that sends it, and fetching kuliner details opens a rating
 * dialog that saves the rating.
 */
package id.miroto.client.transaksi.riwayat_transaksi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.detail_image.DetailImage;
import id.miroto.client.driverBlocked.Blocked;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the context and model list handed over by the caller; rows read the list by position, so
 * whoever changes the list must also notify the adapter.
 */
public class RiwayatTransaksiRecyclerAdapter extends RecyclerView.Adapter<RiwayatTransaksiRecyclerAdapter.MyViewHolder> {

    /**
     * The same list object the caller passed in, so clearItem empties it for the caller as well.
     */
    private final ArrayList<RiwayatTransaksiRecyclerModel> recyclerModels;
    /**
     * Used for dialogs, toasts, session lookups and startActivity; AlertDialog needs a context
     * that can show windows, so an activity context is required here.
     */
    private final Context context;
    /**
     * Shared view slot: set to the parent in onCreateViewHolder and overwritten by report_dialog
     * and review_kuliner with their inflated layouts.
     */
    private View view;

    public RiwayatTransaksiRecyclerAdapter(Context context, ArrayList<RiwayatTransaksiRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.view = parent;
        // attachToRoot is false so that the RecyclerView, not the inflater, adds the row to the
        // parent.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaksi_riwayat_recycler, parent, false));
    }

    public void clearItem() {
        // Empties the caller's list in place; no notify call is made here, so the caller must
        // notify the adapter before the rows disappear.
        recyclerModels.clear();
    }

    @Override
    public int getItemCount() {
        return recyclerModels.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Both addresses are shown only when the destination text is longer than three characters;
        // for example a to-address of "-" leaves just the from-address. length() is called on
        // getTo_address, so that value cannot be null.
        String Address = recyclerModels.get(position).getTo_address().length() > 3 ? recyclerModels.get(position).getFrom_address() + " -----> " + recyclerModels.get(position).getTo_address() : recyclerModels.get(position).getFrom_address();

        String vTitle = "";
        // The category code picks the title prefix. Most codes pair it with the driver name, but
        // code 6 uses the partner name from getNama_mitra, and a code not listed leaves the title
        // empty.
        switch (recyclerModels.get(position).getCategory()) {
            case "1":
                vTitle = "mirotoBike - " + recyclerModels.get(position).getNama_driver();
                break;
            case "2":
                vTitle = "mirotoFood - " + recyclerModels.get(position).getNama_driver();
                break;
            case "3":
                vTitle = "mirotoSend - " + recyclerModels.get(position).getNama_driver();
                break;
            case "4":
                vTitle = "mirotoShop - " + recyclerModels.get(position).getNama_driver();
                break;
            case "5":
                vTitle = "mirotoCar - " + recyclerModels.get(position).getNama_driver();
                break;
            case "8":
                vTitle = "mirotoPickup - " + recyclerModels.get(position).getNama_driver();
                break;
            case "91":
                vTitle = "mirotoBentor - " + recyclerModels.get(position).getNama_driver();
                break;
            case "61":
                vTitle = "Laundry Pickup - " + recyclerModels.get(position).getNama_driver();
                break;
            case "6":
                vTitle = "Laundry - " + recyclerModels.get(position).getNama_mitra();
                break;
            case "53":
                vTitle = "Ambulance Dering - " + recyclerModels.get(position).getNama_driver();
                break;
            case "13":
                vTitle = "mirotoAssistant - " + recyclerModels.get(position).getNama_driver();
                break;
            case "31":
                vTitle = "mirotoExpress - " + recyclerModels.get(position).getNama_driver();
                break;
        }

        holder.txtCategory.setText(vTitle);
        holder.txtAddress.setText(Address);

        // The subtitle joins the order time and the record ID; for example time "T" and ID 42 give
        // "T #42".
        String TimeID = recyclerModels.get(position).getOrder_time() + " #" + recyclerModels.get(position).getId();
        holder.txtTimeID.setText(TimeID);

        String status_msg = null;
        // The status code selects the HTML status line and the action buttons. Codes 2, 3 and 4
        // hide the whole button row. Codes 5 and 6 first hide every button and then show only
        // those whose conditions hold.
        switch (recyclerModels.get(position).getStatus()) {
            case "2":
                status_msg = "<font color=#0163A6><b>Sedang dalam proses</b></font>";
                holder.btnContainer.setVisibility(View.GONE);
                break;
            case "3":
                // Cancellation codes 3 and 4 append the cancel note from getKet_batal in
                // parentheses, with one colour for customer cancels and another for driver
                // cancels.
                status_msg = "<font color=#CFB901>Dibatalkan oleh customer (" + recyclerModels.get(position).getKet_batal() + ")</font>";
                holder.btnContainer.setVisibility(View.GONE);
                break;
            case "4":
                status_msg = "<font color=#BA0125>Dibatalkan oleh driver (" + recyclerModels.get(position).getKet_batal() + ")</font>";
                holder.btnContainer.setVisibility(View.GONE);
                break;
            case "5":
                // Hiding every button first matters because holders are recycled, and a row bound
                // earlier may have left any of them visible.
                holder.btnLapor.setVisibility(View.GONE);
                holder.btnDokumentasi.setVisibility(View.GONE);
                holder.btnRatingKuliner.setVisibility(View.GONE);
                holder.btnEMail.setVisibility(View.GONE);
                // reports are only possible within 48 hours
                if (Integer.parseInt(recyclerModels.get(position).getServer_time()) - Integer.parseInt(recyclerModels.get(position).getTimeout()) < 172800) {
                    // Both times are parsed as whole seconds. For example, server_time 1000000 and
                    // timeout 900000 differ by 100000, which is under the limit, so the report
                    // button shows. A non-numeric value throws NumberFormatException and stops the
                    // bind.
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnLapor.setVisibility(View.VISIBLE);
                } else {

                    // Past the window the whole container is hidden, but the checks below can show
                    // it again for the email, documentation or rating buttons.
                    holder.btnContainer.setVisibility(View.GONE);
                    holder.btnLapor.setVisibility(View.GONE);
                }
                // A resi_sent of "0" shows the email button, which leads to sendEmailDialog.
                if (recyclerModels.get(position).getResi_sent().equals("0")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnEMail.setVisibility(View.VISIBLE);
                }

                // Documentation shows when the stored image name is longer than one character. It
                // also always shows for category 31, whose click opens DetailImage instead of a
                // single image.
                if (recyclerModels.get(position).getImage().length() > 1 || recyclerModels.get(position).getCategory().equals("31")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnDokumentasi.setVisibility(View.VISIBLE);
                }
                // The kuliner rating button shows only for category 2 orders with
                // is_rating_kuliner "0"; the else branch hides it again.
                if (recyclerModels.get(position).getCategory().equals("2") && recyclerModels.get(position).getIs_rating_kuliner().equals("0")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnRatingKuliner.setVisibility(View.VISIBLE);
                } else {
                    holder.btnRatingKuliner.setVisibility(View.GONE);
                }
                status_msg = "<font color=#01A65A>Order selesai, berikan rating kepada driver</font>";

                break;
            // Code 6 applies the same button rules as code 5. Only the status text differs: it
            // adds the payment method and the final fare formatted by FormatRupiah.
            case "6":
                holder.btnLapor.setVisibility(View.GONE);
                holder.btnDokumentasi.setVisibility(View.GONE);
                holder.btnRatingKuliner.setVisibility(View.GONE);
                holder.btnEMail.setVisibility(View.GONE);
                status_msg = "<font color=#01A65A>Order selesai. Pembayaran " + recyclerModels.get(position).getMetode_bayar() + " " + _global_function.FormatRupiah(recyclerModels.get(position).getTarif_final()) + "</font>";
                // reports are only possible within 48 hours
                if (Integer.parseInt(recyclerModels.get(position).getServer_time()) - Integer.parseInt(recyclerModels.get(position).getTimeout()) < 172800) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnLapor.setVisibility(View.VISIBLE);
                } else {

                    holder.btnContainer.setVisibility(View.GONE);
                    holder.btnLapor.setVisibility(View.GONE);
                }
                if (recyclerModels.get(position).getResi_sent().equals("0")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnEMail.setVisibility(View.VISIBLE);
                }
                if (recyclerModels.get(position).getImage().length() > 1 || recyclerModels.get(position).getCategory().equals("31")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnDokumentasi.setVisibility(View.VISIBLE);
                }
                if (recyclerModels.get(position).getCategory().equals("2") && recyclerModels.get(position).getIs_rating_kuliner().equals("0")) {
                    holder.btnContainer.setVisibility(View.VISIBLE);
                    holder.btnRatingKuliner.setVisibility(View.VISIBLE);
                } else {
                    holder.btnRatingKuliner.setVisibility(View.GONE);
                }
                break;

        }


        // Html.fromHtml turns the font and bold tags into coloured, bold spans.
        holder.txtStatus.setText(Html.fromHtml(status_msg));

        // Listeners are attached again on every bind and read the model at the position captured
        // here, so each click acts on the record bound to this row at bind time.
        holder.btnLapor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the report flow: getReport fetches any saved report text, then
                // report_dialog lets the user edit and send it.
                getReport(recyclerModels.get(position).getOrder_id());
            }
        });

        holder.btnDokumentasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Category 31 hands the order ID to DetailImage. Other categories build the image
                // URL from the session's UPLOAD_PATH, the order_path string resource and the image
                // name, then show it in image_modal.
                if (recyclerModels.get(position).getCategory().equals("31")) {

                    Intent intent = new Intent(context, DetailImage.class);
                    intent.putExtra("ORDERID", recyclerModels.get(position).getOrder_id());
                    context.startActivity(intent);

                } else {

                    String image_path = _sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.order_path) + recyclerModels.get(position).getImage();
                    image_modal(image_path);
                }
            }
        });

        holder.btnRatingKuliner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is passed down so that a successful save in simpan_rating_kuliner can
                // hide this row's rating button without a rebind.
                getKuliner(holder, recyclerModels.get(position).getOrder_id());
            }
        });

        holder.btnEMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; the email request is posted only from that dialog.
                sendEmailDialog(recyclerModels.get(position).getOrder_id());
            }
        });

        // Tapping the title starts the driver-block flow. Codes 6 and 7 only show a toast saying
        // the option does not apply, and a driver ID shorter than three characters does nothing.
        holder.txtCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (recyclerModels.get(position).getCategory().equals("6")) {
                    Toast.makeText(context, "Opsi tidak berlaku untuk layanan Laundry", Toast.LENGTH_LONG).show();
                } else if (recyclerModels.get(position).getCategory().equals("7")) {
                    Toast.makeText(context, "Opsi tidak berlaku untuk layanan mirotoBarber", Toast.LENGTH_LONG).show();
                } else if (recyclerModels.get(position).getDriver_id().length() >= 3) {
                    getBlockedDriver(recyclerModels.get(position).getDriver_id());
                }


            }
        });
    }

    /**
     * First step of blocking a driver: posts the client and driver IDs to driver/get_blocked/ and
     * passes the answer to blocked_dialog.
     */
    private void getBlockedDriver(final String driver_id) {

        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "driver/get_blocked/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("driver_id", driver_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The waiting dialog is dismissed before parsing, so it closes even when
                        // the JSON lacks the expected keys.
                        pDialog.dismiss();
                        String num = "";
                        String blocked_text = "";
                        try {
                            // When status is not "true", num and blocked_text stay empty and the
                            // dialog still opens, with no text and with the note field shown,
                            // since an empty num is not "1".
                            if (response.getString("status").equals("true")) {
                                num = response.getString("num");
                                blocked_text = response.getString("blocked_text");
                            }

                            blocked_dialog(driver_id, num, blocked_text);

                        } catch (JSONException e) {
                            // A missing status, num or blocked_text key lands here, and no dialog
                            // opens.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        // On a network failure only a log line is written; the user sees the
                        // waiting dialog close with no message.
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Confirmation dialog for blocking a driver. num decides whether a note is asked for: "1"
     * hides the note field, and any other value shows it.
     */
    private void blocked_dialog(final String driver_id, String num, String blocked_text) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root because AlertDialog.setView supplies the parent later.
        @SuppressLint("InflateParams") View fce = inflater.inflate(R.layout.template_confirm_blokir_driver, null);

        Button btnYa = fce.findViewById(R.id.btnYa);
        Button btnTidak = fce.findViewById(R.id.btnTidak);
        TextView txtContent = fce.findViewById(R.id.txt_content);
        final EditText blocked_note = fce.findViewById(R.id.txt_note);

        if (num.equals("1")) {
            blocked_note.setVisibility(View.GONE);
        } else {
            blocked_note.setVisibility(View.VISIBLE);
        }

        txtContent.setText(Html.fromHtml(blocked_text));
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The note is read at click time and sent as it is, even when the field is hidden.
                // The confirmation stays open until sendBlocked gets a success.
                sendBlocked(alertDialog, driver_id, blocked_note.getText().toString());
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(fce);
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Posts the block and its note to driver/send_blocked/. prevDialog is the confirmation, which
     * stays open on a refusal so the user can try again or cancel.
     */
    private void sendBlocked(final AlertDialog prevDialog, String driver_id, String blocked_note) {


        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "driver/send_blocked/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("driver_id", driver_id)
                .addBodyParameter("blocked_note", blocked_note)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {

                            if (response.getString("status").equals("true")) {

                                // Only a success closes the confirmation and opens the Blocked
                                // screen; the server's message is shown in both cases.
                                prevDialog.dismiss();
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(context, Blocked.class);
                                context.startActivity(intent);

                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(context, "Mohon maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Fetches any existing report for the order from transaksi_get_report and opens report_dialog
     * with it. A status other than "true" opens the editor empty.
     */
    private void getReport(final String order_id) {

        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_get_report/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        String report_text = "";
                        try {
                            if (response.getString("status").equals("true")) {
                                report_text = response.getString("report_text");
                            }

                            report_dialog(order_id, report_text);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Report editor filled with the prefetched text. Sending disables the button and closes the
     * dialog at once, and the result arrives later as a toast from sendReport.
     */
    private void report_dialog(final String order_id, String report_text) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Assigns the shared view field, replacing whatever an earlier dialog or bind left there.
        view = inflater.inflate(R.layout.template_kirim_report, null);

        final EditText txt_laporan = view.findViewById(R.id.txt_laporan);
        txt_laporan.setText(report_text);

        ImageView goback = view.findViewById(R.id.goback);
        final Button btnKirim = view.findViewById(R.id.btnKirim);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendReport(order_id, txt_laporan.getText().toString());
                btnKirim.setEnabled(false);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Posts the edited report text. Both server outcomes show the server's message, and a
     * connection error shows a fixed apology toast.
     */
    private void sendReport(final String order_id, String report_text) {

        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_send_report/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("report_text", report_text)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {
                            if (response.getString("status").equals("true")) {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(context, "Mohon maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Confirmation dialog showing the session's EMAIL value. Only the send button posts
     * transaksi_email, and the confirmation closes before the request, so the waiting dialog is
     * the only one on screen.
     */
    private void sendEmailDialog(final String order_id) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View fce = inflater.inflate(R.layout.template_confirm, null);

        Button btnYa = fce.findViewById(R.id.btnYa);
        Button btnTidak = fce.findViewById(R.id.btnTidak);
        // Reuses the generic confirm layout and relabels its two buttons as send and cancel.
        btnYa.setText("Kirim");
        btnTidak.setText("Batal");
        TextView txtContent = fce.findViewById(R.id.txt_content);
        txtContent.setText("Kirim bukti transaksi ini ke email : " + _sessionManager.getValue(context, "EMAIL") + " ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
                pDialog.show();
                AndroidNetworking.post(_global_function.API_URL + "user_client/transaksi_email/")
                        .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                        .addBodyParameter("order_id", order_id)
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                pDialog.dismiss();
                                try {
                                    if (response.getString("status").equals("true")) {
                                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {

                                pDialog.dismiss();
                                Log.e("Query Exception", anError.toString());
                                Toast.makeText(context, "Mohon maaf, terjadi kesalahan koneksi", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(fce);
        alertDialog.setCancelable(true);

        alertDialog.show();
    }


    /**
     * Full-image modal: Glide loads the URL into the image view asynchronously, and a tap anywhere
     * on the container closes the modal.
     */
    private void image_modal(String image_path) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View fce = inflater.inflate(R.layout.template_image_modal_free, null);

        final ImageView img_modal = fce.findViewById(R.id.image);
        RelativeLayout container_modal_image = fce.findViewById(R.id.container_image);

        container_modal_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        Glide.with(context).load(image_path).into(img_modal);

        // A transparent window background leaves only the image layout visible, without the dialog
        // frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(fce);
        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Looks up each row's views once per inflated row, so later binds reuse them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtCategory;
        private final TextView txtAddress;
        private final TextView txtTimeID;
        private final TextView txtStatus;
        /**
         * Parent of the four action buttons; hiding it removes the whole action row.
         */
        private final LinearLayout btnContainer;
        private final Button btnLapor;
        private final Button btnDokumentasi;
        private final Button btnRatingKuliner;
        private final Button btnEMail;

        MyViewHolder(View itemView) {
            super(itemView);

            txtCategory = itemView.findViewById(R.id.txtCategory);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtTimeID = itemView.findViewById(R.id.txtTimeID);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            btnContainer = itemView.findViewById(R.id.btnContainer);
            btnLapor = itemView.findViewById(R.id.btnLapor);
            btnDokumentasi = itemView.findViewById(R.id.btnDokumentasi);
            btnRatingKuliner = itemView.findViewById(R.id.btnRatingKuliner);
            btnEMail = itemView.findViewById(R.id.btnEMail);
        }
    }

    /**
     * Fetches the order's kuliner details from kuliner_get_info. Only a "true" status opens
     * review_kuliner; otherwise nothing is shown.
     */
    private void getKuliner(MyViewHolder holder, final String order_id) {


        final _pDialog pDialog = new _pDialog(context, "Mohon Tunggu...");
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "kuliner/kuliner_get_info/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        String nama_kuliner = "";
                        String image = "";
                        String jasa_desc = "";

                        try {
                            if (response.getString("status").equals("true")) {


                                jasa_desc = response.getString("jasa_desc");
                                nama_kuliner = response.getString("nama_kuliner");
                                image = response.getString("image");

                                review_kuliner(holder, order_id, jasa_desc, nama_kuliner, image);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                        pDialog.dismiss();
                        // Network failures are only logged, with no message to the user.
                        Log.e("Query Exception", anError.toString());
                    }
                });
    }

    /**
     * Rating dialog built with the AndroidX AlertDialog. It shows the kuliner image, its name and
     * an HTML list of ordered items parsed from the jasa_desc JSON array.
     */
    private void review_kuliner(MyViewHolder holder, final String _order_id, String jasa_desc, String nama_kuliner, String image) {

        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);

        view = inflater.inflate(R.layout.active_order_kuliner_review, null);
        Button btnSubmit = view.findViewById(R.id.submitrating);

        CircleImageView img_kuliner = view.findViewById(R.id.img_kuliner);
        // This image URL starts from API_URL and the kuliner_image_path resource, not from the
        // upload path used for order images.
        Glide.with(context).load(_global_function.API_URL + context.getString(R.string.kuliner_image_path) + image).into(img_kuliner);

        final RatingBar rating_finish = view.findViewById(R.id.rating_finish);
        final EditText rating_text = view.findViewById(R.id.rating_text);

        TextView txtNamaKuliner = view.findViewById(R.id.nama_kuliner);
        TextView txtJasaDesc = view.findViewById(R.id.jasa_desc);

        String Jasa_Desc = "";
        try {
            // Each element needs nama, qty, harga, harga_promo and catatan. A missing key jumps to
            // the catch, and the lines built before it are kept.
            JSONArray jasaArray = new JSONArray(jasa_desc);
            for (int i = 0; i < jasaArray.length(); i++) {
                JSONObject object = jasaArray.getJSONObject(i);
                String nama = object.getString("nama");
                String qty = object.getString("qty");
                String harga = object.getString("harga");
                String harga_promo = object.getString("harga_promo");

                // The line total uses harga_promo unless it is "0"; for example qty 2, harga 15000
                // and harga_promo 12000 give 24000.
                Integer total_harga = 0;
                if (harga_promo.equals("0")) {
                    total_harga = Integer.parseInt(qty) * Integer.parseInt(harga);
                } else {
                    total_harga = Integer.parseInt(qty) * Integer.parseInt(harga_promo);
                }

                String catatan = object.getString("catatan");
                // An empty note adds nothing; a non-empty one becomes a red text starting with "-
                // " after the item.
                if (catatan.equals("")) {
                } else {
                    catatan = "<font color='#9E2326'>- " + catatan + "</font>";
                }


                // With more than one item, each entry gets a leading "- ". A single item shows
                // just "@price - name (qty pcs)". Each pass wraps the text built so far in a new
                // font tag.
                if (jasaArray.length() > 1) {
                    Jasa_Desc = "<font color='#0064AA'>" + Jasa_Desc + "- @" + _global_function.FormatRupiah(harga) + " - " + nama + " (" + qty + " pcs) </font>" + catatan;
                } else {
                    Jasa_Desc = "<font color='#0064AA'>" + Jasa_Desc + "@" + _global_function.FormatRupiah(harga) + " - " + nama + " (" + qty + " pcs) </font>" + catatan;
                }
                // A <br> goes between entries but not after the last one, so two items give one
                // break.
                if (i + 1 != jasaArray.length()) {
                    Jasa_Desc = Jasa_Desc + "<br>";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        txtJasaDesc.setText(Html.fromHtml(Jasa_Desc));
        txtNamaKuliner.setText(nama_kuliner);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The star rating is cast to int, so 0.5 becomes 0 and the check below refuses it.
                int rating = (int) rating_finish.getRating();
                String rating_text_string = rating_text.getText().toString();

                if (rating < 1) {
                    Toast.makeText(context, "Silahkan berikan rating kuliner", Toast.LENGTH_LONG).show();
                } else {

                    // The dialog closes before saving, and a failed save does not reopen it.
                    alertDialog.dismiss();
                    simpan_rating_kuliner(holder, _order_id, rating, rating_text_string);
                }
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(true);

        alertDialog.show();
    }

    /**
     * Saves the rating with HIGH priority behind a waiting dialog that cannot be cancelled. On
     * success it hides the rating button of the holder passed from the click, so the row updates
     * without a rebind.
     */
    private void simpan_rating_kuliner(MyViewHolder holder, final String orderId, final Integer rating, final String rating_text) {

        final _pDialog pDialog = new _pDialog(context, "Mohon tunggu...");
        pDialog.setCancelable(false);
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "kuliner/rating_kuliner/")
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("rating", String.valueOf(rating))
                .addBodyParameter("rating_text", String.valueOf(rating_text))
                .addBodyParameter("order_id", String.valueOf(orderId))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {

                            if (response.getString("status").equals("true")) {

                                holder.btnRatingKuliner.setVisibility(View.GONE);
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed answer shows the system_problem string resource as a
                            // short toast.
                            Toast.makeText(context, context.getString(R.string.system_problem), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {

                        pDialog.dismiss();
                        Log.e("E", anError.toString());
                    }
                });
    }

}
