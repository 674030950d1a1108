/*
 * Lists a customer's orders in a RecyclerView, one row per TransaksiRecyclerModel, labelling each
 * row by its category code and opening an order screen when it is tapped. Rows with status "5"
 * show a finish area, and a tap there opens a rating dialog whose six tip buttons write the shared
 * tip_nominal field. Submitting posts the rating and tip to the server. On success the row is
 * removed, a "dashboard_command" local broadcast asks the dashboard to refresh, and the order's
 * Firebase request and chat nodes are deleted.
 */
package id.miroto.client.transaksi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.firebase.client.Firebase;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.active_order.ActiveOrder;
import id.miroto.client.active_order.MirotoWash;
import id.miroto.client.library._pDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds rows from a list that the caller owns and also changes that list itself: it clears it and
 * removes finished orders.
 */
public class TransaksiRecyclerAdapter extends RecyclerView.Adapter<TransaksiRecyclerAdapter.MyViewHolder> {
    /**
     * Used to inflate the dialog, start activities, show toasts and read session values.
     */
    private final Context context;
    /**
     * Holds the caller's list reference, not a copy, so clearItem and the removal after a
     * successful rating also change the caller's list.
     */
    private final ArrayList<TransaksiRecyclerModel> recyclerModels;
    /**
     * First holds the parent from onCreateViewHolder, then is replaced by the rating dialog layout
     * in finishOrder.
     */
    private View view;
    /**
     * Time of the last accepted submit tap, used for the 1500 ms debounce. Starting at 0 lets the
     * first tap through.
     */
    private long mLastClickTime = 0;
    /**
     * Selected tip amount as text. Reset to "0" each time the dialog opens and read when the
     * rating is submitted.
     */
    String tip_nominal;

    public TransaksiRecyclerAdapter(Context context, ArrayList<TransaksiRecyclerModel> recyclerModels) {
        this.context = context;
        this.recyclerModels = recyclerModels;
    }

    @Override
    public TransaksiRecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Overwritten by finishOrder, which reuses this field for the dialog layout.
        view = parent;
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TransaksiRecyclerAdapter.MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaksi_recycler, parent, false));

    }


    /**
     * Does not notify the adapter, so the caller must call notifyDataSetChanged or the
     * RecyclerView will index an empty list.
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
        // Defaults stay empty for any category code not listed below. For example "7" leaves both
        // the label and the address blank.
        String category = "", address = "";
        String service_category = recyclerModels.get(position).getCategory();

        // Switching on a String throws NullPointerException when the category is null. Codes 2, 4,
        // 8 and 13 show the from address, the others show the to address, and code 6 is the only
        // one labelled with the partner name instead of the driver name.
        switch (service_category) {
            case "1":
                category = "mirotoBike - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "2":
                category = "mirotoFood - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getFrom_address();
                break;
            case "3":
                category = "mirotoSend - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "4":
                category = "mirotoShop - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getFrom_address();
                break;
            case "5":
                category = "mirotoCar - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "6":
                category = "mirotoWash - " + recyclerModels.get(position).getNama_mitra();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "61":
                category = "mirotoWash PickUp - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "8":
                category = "mirotoPickup - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getFrom_address();
                break;
            case "13":
                category = "mirotoAssistant - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getFrom_address();
                break;
            case "53":
                category = "Ambulance Dering - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "31":
                category = "mirotoExpress - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
            case "91":
                category = "mirotoBentor - " + recyclerModels.get(position).getNama_driver();
                address = recyclerModels.get(position).getTo_address();
                break;
        }

        holder.txtCategory.setText(category);

        holder.txtAddress.setText(address);

        // For example order time "10:30" and id "42" give "10:30 - #42".
        String time = recyclerModels.get(position).getOrder_time() + " - #" + recyclerModels.get(position).getId();
        holder.txtTimeID.setText(time);

        // Status is compared as text, so it must not be null.
        if (recyclerModels.get(position).getStatus().equals("5")) {
            holder.finish_container.setVisibility(View.VISIBLE);
            holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares with the literal text "null", not a null reference. Such rows open
                    // MirotoWash instead of the rating dialog.
                    if (recyclerModels.get(position).getNama_driver().equals("null")) {
                        Intent i = new Intent(context, MirotoWash.class);
                        i.putExtra("ORDERID", recyclerModels.get(position).getOrder_id());
                        context.startActivity(i);
                    } else {
                        // The position captured at bind time is passed on and later used to remove
                        // the row.
                        finishOrder(position, recyclerModels.get(position).getOrder_id(), recyclerModels.get(position).getDriver_id());
                    }

                }
            });
        } else {
            // Rows are recycled, so the finish area must be hidden here explicitly. Otherwise a
            // holder last bound to a status "5" order would keep showing it.
            holder.finish_container.setVisibility(View.GONE);
            holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap is ignored unless both ids are present. A driver name of two or more
                    // characters opens ActiveOrder with the driver id as TOMOBILE; otherwise
                    // MirotoWash opens. The name must not be null.
                    if (recyclerModels.get(position).getOrder_id() != null && recyclerModels.get(position).getDriver_id() != null) {
                        if (recyclerModels.get(position).getNama_driver().length() > 1) {
                            Intent i = new Intent(context, ActiveOrder.class);
                            i.putExtra("ORDERID", recyclerModels.get(position).getOrder_id());
                            i.putExtra("TOMOBILE", recyclerModels.get(position).getDriver_id());
                            context.startActivity(i);
                        } else {
                            Intent i = new Intent(context, MirotoWash.class);
                            i.putExtra("ORDERID", recyclerModels.get(position).getOrder_id());
                            context.startActivity(i);
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds the rating dialog for a finished order: it loads the driver photo, wires the tip
     * toggles and validates the rating before handing off to simpan_rating.
     */
    private void finishOrder(final int position, final String order_id, final String driver_id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflated with no parent because the AlertDialog hosts it. Doing this replaces the shared
        // view field.
        view = LayoutInflater.from(context).inflate(R.layout.active_order_finish_alert, null);
        Button submitRating = view.findViewById(R.id.submitrating);
        CircleImageView imgDriver = view.findViewById(R.id.img_driver_review);
        // The photo URL is the session UPLOAD_PATH, then the driver image path string resource,
        // then driver_id plus ".jpg".
        Glide.with(context)
                .load(_sessionManager.getValue(context, "UPLOAD_PATH") + context.getString(R.string.driver_image_path) + driver_id + ".jpg")
                .into(imgDriver);
        final RatingBar rating_finish = view.findViewById(R.id.rating_finish);
        final EditText rating_text = view.findViewById(R.id.rating_text);

        // Reset so a tip picked in an earlier dialog is not sent with this one.
        tip_nominal = "0";

        final Button tip1 = view.findViewById(R.id.tip1);
        final Button tip2 = view.findViewById(R.id.tip2);
        final Button tip3 = view.findViewById(R.id.tip3);
        final Button tip4 = view.findViewById(R.id.tip4);
        final Button tip5 = view.findViewById(R.id.tip5);
        final Button tip6 = view.findViewById(R.id.tip6);

        // The tip buttons work as a single-choice toggle. Tapping an inactive button selects it
        // and sets its amount. Tapping the active one clears it back to "0". For example, tapping
        // tip3 gives "5000", and tapping it again gives "0".
        tip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A button is treated as active when its background's ConstantState is the same
                // one the active-tip drawable resource yields. This relies on drawables from one
                // resource sharing a ConstantState.
                if (tip1.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";
                    tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));

                } else {
                    tip_nominal = "1000";
                    tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
                // Resetting the other five buttons after the toggle keeps at most one button
                // active.
                tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
            }
        });

        tip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buttons other than this one are reset before and after the toggle. The split
                // does not change the outcome, since only this button's own state is tested.
                tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                if (tip2.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";
                    tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                } else {
                    tip_nominal = "2000";
                    tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
                tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
            }
        });
        tip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                if (tip3.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";

                    tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                } else {
                    tip_nominal = "5000";
                    tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
                tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
            }
        });

        tip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                if (tip4.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";
                    tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                } else {
                    tip_nominal = "10000";
                    tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
                tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
            }
        });
        tip5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                if (tip5.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";
                    tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                } else {
                    tip_nominal = "15000";
                    tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
                tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
            }
        });
        tip6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip2.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip3.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip4.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                tip5.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                if (tip6.getBackground().getConstantState() == ContextCompat
                        .getDrawable(context, R.drawable.button_white_border_active_tip).getConstantState()) {

                    tip_nominal = "0";
                    tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_tip));
                } else {
                    tip_nominal = "25000";
                    tip6.setBackground(ContextCompat.getDrawable(context, R.drawable.button_white_border_active_tip));
                }
            }
        });


        submitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 1500 ms of the last accepted one are dropped. For example, after an
                // accepted tap at 10000 ms, a tap at 11200 is ignored and one at 11600 goes
                // through.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                // Updated before validation, so a tap rejected for a missing rating still starts a
                // new 1500 ms window.
                mLastClickTime = SystemClock.elapsedRealtime();
                // The cast truncates the rating, so 3.5 stars become 3. Zero stars show the toast
                // and keep the dialog open.
                final int rating = (int) rating_finish.getRating();
                final String ratingText = rating_text.getText().toString();
                if (rating < 1) {
                    Toast.makeText(context, "Silahkan berikan nilai/rating kepada driver", Toast.LENGTH_LONG).show();
                } else {
                    // Passes the tip as it stands at submit time, not when the dialog opened.
                    simpan_rating(position, order_id, rating, ratingText, tip_nominal, alertDialog);
                }

            }
        });
        alertDialog.setView(view);
        // Cancelable, so back or an outside tap closes the dialog without sending anything.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Shows a blocking loading dialog, then posts the client id, rating, comment, order id and tip
     * as form fields to the order_customer_finish endpoint. It reacts to the JSON reply or to a
     * network error.
     */
    private void simpan_rating(final int position, final String order_id, final Integer rating, final String ratingText, final String tip_nominal, final AlertDialog alertDialog) {
        final _pDialog loading = new _pDialog(context, "Mohon tunggu...");
        loading.setCancelable(false);
        loading.show();
        final String api_server = _global_function.API_URL + "zona/" + "order_customer_finish/";
        AndroidNetworking.post(api_server)
                .addBodyParameter("client_id", _sessionManager.getValue(context, "ID"))
                .addBodyParameter("rating_driver", String.valueOf(rating))
                .addBodyParameter("rating_text_driver", String.valueOf(ratingText))
                .addBodyParameter("order_id", String.valueOf(order_id))
                .addBodyParameter("tip_nominal", tip_nominal)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        loading.dismiss();
                        try {
                            // The status is compared as the text "true". A missing key makes
                            // getString throw, which leads to the catch block below.
                            if (response.getString("status").equals("true")) {
                                alertDialog.dismiss();
                                // RATING_APP is set to "1" only when the rating is 5 and the
                                // server reports has_rating "0".
                                if (rating == 5) {
                                    if (response.getString("has_rating").equals("0")) {
                                        _sessionManager.setValue(context, "RATING_APP", "1");
                                    }
                                }
                                Toast.makeText(context, "Terimakasih telah menggunakan layanan kami", Toast.LENGTH_LONG).show();
                                // Removes by the position captured at bind time. The size check
                                // only guards against an empty list.
                                if (recyclerModels.size() > 0) {
                                    recyclerModels.remove(position);
                                }
                                // A full refresh rebinds every remaining row, so their click
                                // listeners capture updated positions.
                                notifyDataSetChanged();
                                send_command("show_transaksi");
                                // Runs after the broadcast, so the dashboard refresh is requested
                                // even if clearing Firebase returns early.
                                clear_firebase(order_id);

                            } else {
                                // Messages of three characters or fewer are not shown. The rating
                                // dialog stays open so the user can retry.
                                String message = response.getString("message");
                                if (message.length() > 3) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (final JSONException e) {
                            // A malformed reply closes the rating dialog and shows the
                            // system_problem string. The loading dialog was already dismissed
                            // above.
                            alertDialog.dismiss();
                            Toast.makeText(context, context.getString(R.string.system_problem), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(final ANError anError) {
                        // On a network failure both dialogs close and the error is only logged,
                        // with no toast shown.
                        alertDialog.dismiss();
                        loading.dismiss();
                        Log.e("E", anError.toString());
                    }
                });
    }

    /**
     * Cancels every notification this app has posted. Then, if the session has a REAL_ID, it
     * removes this order's entry under customer_request/<user> and its chat_order node from the
     * Firebase database at FIREBASE_SERVER.
     */
    private void clear_firebase(final String order_id_string) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the user check, so notifications are cleared even when the method returns
        // early.
        notificationManager.cancelAll();
        Firebase.setAndroidContext(context);
        final String current_user = _sessionManager.getValue(context, "REAL_ID");
        if (current_user == null) {
            return;
        }
        final String firebase_server = _sessionManager.getValue(context, "FIREBASE_SERVER");
        final Firebase ref_delete_customer = new Firebase(firebase_server).child("customer_request");
        final Firebase ref_delete_order = ref_delete_customer.child(current_user).child(order_id_string);
        // Built by appending to the FIREBASE_SERVER text, unlike the request reference above,
        // which is built with child().
        final Firebase ref_delete_chat = new Firebase(firebase_server + "chat_order/" + order_id_string);
        if (ref_delete_order != null) {
            ref_delete_order.removeValue();
        }
        ref_delete_chat.removeValue();

    }

    /**
     * Sends the command through LocalBroadcastManager, so only receivers in this app registered
     * for "dashboard_command" get it. The balance extra is always empty here.
     */
    private void send_command(final String command) {
        final Intent refresh_transaksi = new Intent("dashboard_command");
        refresh_transaksi.putExtra("command", command);
        refresh_transaksi.putExtra("balance", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(refresh_transaksi);
    }

    /**
     * Looks up the row views once per inflated row, so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtCategory;
        private final TextView txtAddress;
        private final TextView txtTimeID;
        private final RelativeLayout finish_container;
        private final LinearLayout layoutContainer;

        MyViewHolder(View itemView) {
            super(itemView);
            txtCategory = itemView.findViewById(R.id.txtCategory);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtTimeID = itemView.findViewById(R.id.txtTimeID);
            finish_container = itemView.findViewById(R.id.finish_container);
            layoutContainer = itemView.findViewById(R.id.layoutContainer);

        }
    }
}
