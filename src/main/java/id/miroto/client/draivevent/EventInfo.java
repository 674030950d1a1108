/*
 * Shows one event fetched from the server by its id. onCreate binds the views and attaches two
 * RecyclerViews to lists the activity owns, then load_event posts the session's client id and the
 * event id. On success, show_event fills the header, loads the picture with Glide and refills both
 * lists in place before notifying their adaptors. A tap on a package opens its terms dialog, and a
 * tap on a similar event starts another EventInfo. A failed status closes the screen, while a
 * network error only shows the offline toast and leaves the fields empty.
 */
package id.miroto.client.draivevent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event, loaded by the id in the "str_event_id" extra (from EventDashboard, a similar event,
 * or a shared link through Dashboard.load_link): header, description, its ticket packages (a tap
 * shows the package terms) and similar events (a tap opens their EventInfo).
 */
public class EventInfo extends AppCompatActivity {

    /**
     * Read once in onCreate and used only by load_event. It is null when the starting intent
     * carries no "str_event_id" extra.
     */
    private String str_event_id;
    private ProgressBar loading;
    private ImageView imgEvent;
    private TextView tvTitle, tvLocation, tvDate, tvAmount, tvDesc;

    /**
     * Handed to PackageAdaptor by reference, not copied. show_event clears and refills this same
     * object, so replacing it with a new list would leave the adaptor showing the old one.
     */
    private final ArrayList<GS_EventPackage> packageList = new ArrayList<>();
    private PackageAdaptor packageAdaptor;

    /**
     * Shared with SimilarEvents_Adaptor in the same way. The click listener also reads it to find
     * the id at the tapped position.
     */
    private final ArrayList<GS_EventSimilar> similarList = new ArrayList<>();
    private SimilarEvents_Adaptor similarAdaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_info);

        str_event_id = getIntent().getStringExtra("str_event_id");

        loading = findViewById(R.id.loading);
        imgEvent = findViewById(R.id.img_event);
        tvTitle = findViewById(R.id.tv_title);
        tvLocation = findViewById(R.id.tv_location);
        tvDate = findViewById(R.id.tv_date);
        tvAmount = findViewById(R.id.tv_price);
        tvDesc = findViewById(R.id.tv_desc);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both adaptors must exist before load_event runs, because show_event calls
        // notifyDataSetChanged on them.
        packageAdaptor = new PackageAdaptor(packageList);
        RecyclerView rvPackage = findViewById(R.id.rv_package);
        rvPackage.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off for the package list, so its drags are not passed on as nested
        // scrolls to a scrolling parent.
        rvPackage.setNestedScrollingEnabled(false);
        rvPackage.setAdapter(packageAdaptor);

        similarAdaptor = new SimilarEvents_Adaptor(this, similarList);
        // Set before the first layout: holders keep the listener they are created with.
        similarAdaptor.setOnItemClickListener(new SimilarEvents_Adaptor.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Each tap stacks a new EventInfo on this one without finishing it, so Back
                // returns to the event that was shown before.
                Intent intent = new Intent(EventInfo.this, EventInfo.class);
                intent.putExtra("str_event_id", similarList.get(position).getId());
                startActivity(intent);
            }
        });
        RecyclerView rvSimilar = findViewById(R.id.rv_similar_ev);
        // Similar events scroll sideways, while packages are laid out top to bottom.
        rvSimilar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSimilar.setAdapter(similarAdaptor);

        // This is the only fetch, and it runs once per onCreate. A configuration change that
        // recreates the activity therefore loads the event again.
        load_event();
    }

    /**
     * A status other than "true" shows the server's message and closes the screen.
     */
    private void load_event() {
        // Both callbacks hide the bar again, whatever the outcome.
        loading.setVisibility(View.VISIBLE);
        AndroidNetworking.post(_global_function.API_URL + "event/json_get_event/")
                .addBodyParameter("client_id", _sessionManager.getValue(this, "ID"))
                .addBodyParameter("event_id", str_event_id)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading.setVisibility(View.GONE);
                        // Closed before the answer came: Glide loads into no destroyed screen.
                        if (isDestroyed()) return;
                        try {
                            // status is compared as the text "true", and any other value takes the
                            // else branch. A missing status or result key throws instead and ends
                            // in the catch below.
                            if (response.getString("status").equals("true")) {
                                show_event(response.getJSONObject("result"));
                            } else {
                                String message = response.getString("message");
                                // Messages of three characters or fewer are not shown. For
                                // example, an empty message or "-" closes the screen without a
                                // toast.
                                if (message.length() > 3) {
                                    Toast.makeText(EventInfo.this, message, Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        } catch (JSONException e) {
                            // Any missing or wrongly typed key lands here, including ones read
                            // inside show_event. The error is only logged, the screen stays open,
                            // and fields set before the bad key keep their text.
                            Log.e("Query Exception", e.toString());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading.setVisibility(View.GONE);
                        Log.e("E", anError.toString());
                        // Nothing is retried. The screen stays with empty fields until the user
                        // goes back.
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Order of work: header texts, image, packages, then similar events. A JSONException at any
     * key stops the rest, so later sections stay as they were.
     */
    private void show_event(JSONObject event) throws JSONException {
        tvTitle.setText(event.getString("event_title"));
        tvLocation.setText(event.getString("event_location"));
        tvDate.setText(_global_function.EnglishTglLong(event.getString("event_date")));
        tvAmount.setText(_global_function.FormatRupiah(event.getString("per_ticket")));
        tvDesc.setText(fromHtml(event.getString("event_desc")));

        // Same image host as the ticket screens of this package.
        Glide.with(EventInfo.this)
                .load(_global_function.TICKET_HOST + event.getString("event_img"))
                .centerCrop()
                .into(imgEvent);

        // Cleared first so that a second call replaces the packages instead of appending to them.
        packageList.clear();
        JSONArray packages = event.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject object = packages.getJSONObject(i);
            GS_EventPackage item = new GS_EventPackage();
            item.setId(object.getString("id"));
            item.setTitle(object.getString("package_title"));
            item.setPrices(object.getString("package_price"));
            item.setTermss(object.getString("package_term_condition"));
            item.setRefunds(object.getString("package_refund_status"));
            // The whole package object is kept as text next to the parsed fields.
            item.setAllJson(object.toString());
            packageList.add(item);
        }
        // One full refresh after all items are added, rather than one per item.
        packageAdaptor.notifyDataSetChanged();

        similarList.clear();
        JSONArray similar = event.getJSONArray("similar");
        for (int i = 0; i < similar.length(); i++) {
            JSONObject object = similar.getJSONObject(i);
            GS_EventSimilar item = new GS_EventSimilar();
            item.setId(object.getString("id"));
            item.setTitle(object.getString("event_title"));
            item.setLocations(object.getString("event_location"));
            item.setDates(object.getString("event_date"));
            item.setPrices(object.getString("per_ticket"));
            item.setImage_Url(object.getString("event_img"));
            similarList.add(item);
        }
        similarAdaptor.notifyDataSetChanged();
        // The similar-events heading follows the list. An empty "similar" array gives size 0 and
        // hides it.
        findViewById(R.id.tv_infosimi).setVisibility(similarList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * From API 24 the flagged overload is used with compact mode, which puts less spacing between
     * blocks. Older systems have only the one-argument form.
     */
    private static CharSequence fromHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        }
        return Html.fromHtml(text);
    }

    /**
     * Only the exact string "1" counts as refundable, as on Event_TicketInfo.
     */
    private static String refundText(String refunds) {
        // Any other value, such as "0", "true" or null, gives the not-allowed text.
        return "1".equals(refunds) ? "Refund allowed" : "Refund not allowed";
    }

    /**
     * The package terms in a bottom sheet, laid out as on Event_TicketInfo.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showDialogTerms(GS_EventPackage item) {
        // The dialog is shown first and its window is adjusted afterwards. Each call builds a new
        // dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottomsheet_terms);
        dialog.show();

        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_price = dialog.findViewById(R.id.tv_price);
        TextView tv_refund = dialog.findViewById(R.id.tv_refund);
        TextView tv_terms = dialog.findViewById(R.id.tv_terms);
        tv_title.setText(item.getTitle());
        tv_price.setText(_global_function.FormatRupiah(item.getPrices()));
        // The same refund wording as the package rows, since both use refundText.
        tv_refund.setText(refundText(item.getRefunds()));
        tv_terms.setText(fromHtml(item.getTermss()));

        // Full width and only as tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent window background lets the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Pinned to the bottom edge, so the dialog behaves as a bottom sheet.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Ticket packages of the event: title, price and refund rule; a tap shows the terms.
     */
    private class PackageAdaptor extends RecyclerView.Adapter<PackageAdaptor.GroceryViewHolder> {

        /**
         * The same list object as packageList in the activity, so the adaptor sees every refill.
         */
        private final ArrayList<GS_EventPackage> altournament;

        PackageAdaptor(ArrayList<GS_EventPackage> altournament) {
            this.altournament = altournament;
        }

        class GroceryViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvPrice, tvRefund;

            GroceryViewHolder(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title_package);
                tvPrice = itemView.findViewById(R.id.tv_price_package);
                tvRefund = itemView.findViewById(R.id.tv_refund);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position can be NO_POSITION while the list is being rebuilt, for
                        // example right after notifyDataSetChanged. That tap is then ignored
                        // instead of reading a wrong index.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            showDialogTerms(altournament.get(position));
                        }
                    }
                });
            }
        }

        @NonNull
        @Override
        public GroceryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_event_package, parent, false);
            return new GroceryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GroceryViewHolder holder, int position) {
            // Every value is read from the shared list at bind time, so a refill followed by
            // notifyDataSetChanged updates rows already on screen.
            holder.tvTitle.setText(altournament.get(position).getTitle());
            holder.tvPrice.setText(_global_function.FormatRupiah(altournament.get(position).getPrices()));
            holder.tvRefund.setText(refundText(altournament.get(position).getRefunds()));
        }

        @Override
        public int getItemCount() {
            // Zero until show_event has filled the list.
            return altournament.size();
        }
    }
}
