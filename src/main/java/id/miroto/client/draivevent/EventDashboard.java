/*
 * Shows either the events near the user or the user's purchased tickets, chosen once in onCreate
 * from the is_open_ticket extra. Each load posts to the server, parses every JSON row into a
 * GS_EventEvents kept in allEvents, and then calls apply_filter, which copies the rows that pass
 * the current day and category choices into eventList, the list the Ticket_ListAdaptor shows. The
 * date row (Grid_DateAdaptor over dateList) and the category sheet (CityAdaptor over categoryList)
 * only change selectedDate or the category flags and then call apply_filter again, so filtering
 * never goes back to the server. The category flags last across sheet openings but are rebuilt by
 * each event load.
 */
package id.miroto.client.draivevent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.event.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event list of the service grid (draivevent). Events of the user's kabupaten are listed under a
 * row of the next seven days and can be narrowed to one day and to categories (filter sheet);
 * a tap opens EventInfo. With the extra is_open_ticket = "1" the same screen lists the user's
 * purchased tickets instead, and a tap opens Event_TicketInfo with the ticket's JSON. The
 * Reservasi button opens the events that take a free reservation (event.Event).
 */
public class EventDashboard extends AppCompatActivity {

    /**
     * Length of the date row: today plus six following days, so the last chip is six days after
     * today.
     */
    private static final int DAYS_SHOWN = 7;

    private _sessionManager sessionManager;
    /**
     * Read in onCreate. load_event reads it again before posting, while load_ticket uses this
     * first copy.
     */
    private HashMap<String, String> session;
    private ProgressBar loading;
    private TextView notFound;

    /** Every row of the last response. */
    private final ArrayList<GS_EventEvents> allEvents = new ArrayList<>();
    /** Rows shown, after the date and category filters. */
    private final ArrayList<GS_EventEvents> eventList = new ArrayList<>();
    /**
     * Holds the same eventList object, so refilling that list in apply_filter and then notifying
     * is enough to redraw it.
     */
    private Ticket_ListAdaptor eventAdaptor;

    /**
     * Distinct non-empty event_category values of the last event load, each with a selected flag
     * that CityAdaptor toggles; it stays empty in ticket mode.
     */
    private final ArrayList<GS_EventCategory> categoryList = new ArrayList<>();
    private final ArrayList<GS_EventDate> dateList = new ArrayList<>();
    /**
     * Kept as a field because install_date_view replaces its adapter each time the highlight has
     * to be reset.
     */
    private RecyclerView rvDate;
    /** ISO date chosen in the date row; "" shows every date. */
    private String selectedDate = "";

    /** True when the screen lists the user's tickets instead of events. */
    private boolean isTicket = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_dashboard);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        // Only the exact string "1" switches to ticket mode; a missing extra gives null, and
        // equals on the literal then returns false instead of throwing.
        isTicket = "1".equals(getIntent().getStringExtra("is_open_ticket"));

        loading = findViewById(R.id.loading);
        notFound = findViewById(R.id.not_found);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The ticket button opens this same screen in ticket mode.
        findViewById(R.id.img_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new instance is pushed on top of this one, so Back returns to the event list.
                Intent intent = new Intent(EventDashboard.this, EventDashboard.class);
                intent.putExtra("is_open_ticket", "1");
                startActivity(intent);
            }
        });

        // The reservation list (event.Event: free registration, tickets with a QR code).
        findViewById(R.id.rl_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EventDashboard.this, Event.class));
            }
        });

        findViewById(R.id.tv_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFilter();
            }
        });

        eventAdaptor = new Ticket_ListAdaptor(this, eventList);
        // Set before the list lays out: the holders keep the listener they are created with.
        eventAdaptor.setOnItemClickListener(new Ticket_ListAdaptor.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes eventList, the filtered rows the adaptor shows, not
                // allEvents.
                GS_EventEvents item = eventList.get(position);
                if (isTicket) {
                    Intent intent = new Intent(EventDashboard.this, Event_TicketInfo.class);
                    // Ticket mode hands over the whole row JSON, since the ticket screen reads its
                    // fields from it; event mode passes only the id, for EventInfo to look up.
                    intent.putExtra("str_event_data", item.getAllJson());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(EventDashboard.this, EventInfo.class);
                    intent.putExtra("str_event_id", item.getId());
                    startActivity(intent);
                }
            }
        });
        RecyclerView rvEvents = findViewById(R.id.rv_events);
        rvEvents.setLayoutManager(new LinearLayoutManager(this));
        rvEvents.setAdapter(eventAdaptor);

        rvDate = findViewById(R.id.rv_date);
        rvDate.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        TextView title = findViewById(R.id.tv_main_title);
        if (isTicket) {
            title.setText("Tiket Saya");
            // Tickets are neither filtered nor opened again from here.
            findViewById(R.id.img_bookings).setVisibility(View.GONE);
            findViewById(R.id.rl_event).setVisibility(View.GONE);
            findViewById(R.id.tv_filter).setVisibility(View.GONE);
            findViewById(R.id.tv_selectdate).setVisibility(View.GONE);
            rvDate.setVisibility(View.GONE);
            // load_ticket never fills dateList or categoryList, so the hidden controls have
            // nothing to show either.
            load_ticket();
        } else {
            // The order matters: dateList has to be filled before install_date_view gives it to an
            // adaptor, and load_event comes last because its callback calls apply_filter, which
            // needs eventAdaptor and notFound already set up.
            setListDate();
            install_date_view(-1);
            load_event();
        }
    }

    /**
     * Today and the following days, as ISO dates.
     */
    private void setListDate() {
        dateList.clear();
        // Locale.US keeps the digits ASCII whatever the device locale is, so the strings can match
        // the start of event_date sent by the server.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < DAYS_SHOWN; i++) {
            GS_EventDate date = new GS_EventDate();
            date.setTitle(simpleDateFormat.format(calendar.getTime()));
            dateList.add(date);
            // Adding to DAY_OF_MONTH rolls over month and year ends, so after the 31st the next
            // chip is the 1st of the following month.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * A new adaptor each time: the adaptor keeps its highlighted row itself, and -1 highlights
     * none. Tapping the chosen day again clears the date filter.
     */
    private void install_date_view(int row_index) {
        Grid_DateAdaptor dateAdaptor = new Grid_DateAdaptor(this, dateList, row_index);
        dateAdaptor.setOnItemClickListener(new Grid_DateAdaptor.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // For a different day only selectedDate changes here; the adaptor is not rebuilt,
                // so the highlight on the tapped chip is left to Grid_DateAdaptor.
                String date = dateList.get(position).getTitle();
                if (date.equals(selectedDate)) {
                    selectedDate = "";
                    install_date_view(-1);
                } else {
                    selectedDate = date;
                }
                apply_filter();
            }
        });
        rvDate.setAdapter(dateAdaptor);
    }

    /**
     * Category checkboxes in a bottom sheet. The adaptor flips the flags itself; the list is
     * filtered again when the sheet closes.
     */
    private void showDialogFilter() {
        // A plain Dialog; the bottom-sheet look comes from the window settings applied after show.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottomsheet_filter);

        // CityAdaptor works on the same GS_EventCategory objects, so the flags it sets are the
        // ones apply_filter reads; the sheet keeps no copy, and closing it never undoes a change.
        final CityAdaptor cityAdaptor = new CityAdaptor(this, categoryList);
        RecyclerView rvCity = dialog.findViewById(R.id.rv_city);
        rvCity.setLayoutManager(new LinearLayoutManager(this));
        rvCity.setAdapter(cityAdaptor);

        dialog.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only clears the flags and redraws the checkboxes; the event list is
                // filtered again when the sheet closes.
                for (GS_EventCategory category : categoryList) {
                    category.setSelected(false);
                }
                cityAdaptor.notifyDataSetChanged();
            }
        });

        dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing triggers the dismiss listener, and so does closing the sheet with
                // Back or an outside tap, so every way of closing applies the current checkboxes.
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                apply_filter();
            }
        });

        dialog.show();
        // Full width and content height, set once the content view is in place.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Events of the user's kabupaten ("-" when none is known yet).
     */
    private void load_event() {
        // The session is read again so that a kabupaten or location saved since onCreate is what
        // gets sent.
        session = sessionManager.getSession();
        String kabupaten = session.get("KABUPATEN");
        if (kabupaten == null || kabupaten.isEmpty()) {
            // "-" is sent instead of a null or empty kabupaten, so the parameter is never blank.
            kabupaten = "-";
        }

        loading.setVisibility(View.VISIBLE);
        AndroidNetworking.post(_global_function.API_URL + "event/json_list_event/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("_kabupaten", kabupaten)
                .addBodyParameter("latitude", session.get("LATITUDE"))
                .addBodyParameter("longitude", session.get("LONGITUDE"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loading.setVisibility(View.GONE);
                        // Both lists are cleared only once a response arrives; on error the rows
                        // and categories from before stay on screen.
                        allEvents.clear();
                        categoryList.clear();
                        // Names already added, so each category appears once in first-seen order;
                        // rows with categories Music, Sport and Music give two checkboxes.
                        // Rebuilding the list also creates the categories unchecked again.
                        ArrayList<String> categories = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            // A row with a missing key is skipped; the others stay.
                            try {
                                JSONObject object = response.getJSONObject(i);
                                GS_EventEvents item = new GS_EventEvents();
                                item.setId(object.getString("id"));
                                item.setTitle(object.getString("event_title"));
                                item.setLocations(object.getString("event_location"));
                                item.setDates(object.getString("event_date"));
                                item.setPrices(object.getString("per_ticket"));
                                item.setImage_Url(object.getString("event_img"));
                                item.setAllJson(object.toString());
                                allEvents.add(item);

                                // Read after the item was added, so a row without event_category
                                // is still listed in allEvents but adds no category, and any
                                // category filter later hides it.
                                String category = object.getString("event_category");
                                if (category.length() > 0 && !categories.contains(category)) {
                                    categories.add(category);
                                    GS_EventCategory eventCategory = new GS_EventCategory();
                                    eventCategory.setTitle(category);
                                    categoryList.add(eventCategory);
                                }
                            } catch (JSONException e) {
                                Log.e("Query Exception", e.toString());
                            }
                        }
                        // Runs even for an empty response, which clears the list and shows the
                        // not-found text.
                        apply_filter();
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading.setVisibility(View.GONE);
                        Log.e("E", anError.toString());
                        // The list keeps whatever it showed before; nothing retries the request.
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The user's tickets. Each row is the JSON Event_TicketInfo reads (event_img, event_title,
     * event_location, event_date, per_ticket, package_*, quantity, total, ticket_qr).
     */
    private void load_ticket() {
        loading.setVisibility(View.VISIBLE);
        // Uses the session read in onCreate; only the client ID is sent, with no location or
        // kabupaten.
        AndroidNetworking.post(_global_function.API_URL + "event/json_list_booking/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loading.setVisibility(View.GONE);
                        // categoryList is left alone, since tickets are never filtered by
                        // category.
                        allEvents.clear();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                GS_EventEvents item = new GS_EventEvents();
                                item.setId(object.getString("id"));
                                item.setTitle(object.getString("event_title"));
                                item.setLocations(object.getString("event_location"));
                                item.setDates(object.getString("event_date"));
                                // The price column shows the booking total here, while event mode
                                // shows per_ticket.
                                item.setPrices(object.getString("total"));
                                item.setImage_Url(object.getString("event_img"));
                                item.setAllJson(object.toString());
                                allEvents.add(item);
                            } catch (JSONException e) {
                                Log.e("Query Exception", e.toString());
                            }
                        }
                        apply_filter();
                    }

                    @Override
                    public void onError(ANError anError) {
                        loading.setVisibility(View.GONE);
                        Log.e("E", anError.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Rebuilds the shown rows: the chosen day (event_date starts with it) and, when any category
     * is checked, only those categories. Tickets are never filtered.
     */
    private void apply_filter() {
        // Titles of the checked categories; when none is checked the category filter is skipped
        // entirely instead of hiding every row.
        ArrayList<String> checked = new ArrayList<>();
        for (GS_EventCategory category : categoryList) {
            if (category.getSelected()) {
                checked.add(category.getTitle());
            }
        }

        eventList.clear();
        for (GS_EventEvents item : allEvents) {
            if (!isTicket) {
                // A prefix match, so an event_date that carries a time after the ISO day still
                // matches that day, while one written in another date format never matches.
                if (selectedDate.length() > 0 && !item.getDates().startsWith(selectedDate)) {
                    continue;
                }
                if (checked.size() > 0) {
                    String category = "";
                    try {
                        // The category is parsed again from the stored row JSON; on failure it
                        // stays "", and no checked title can equal "" because empty categories
                        // never reach categoryList, so the row is hidden.
                        category = new JSONObject(item.getAllJson()).getString("event_category");
                    } catch (JSONException e) {
                        Log.e("Query Exception", e.toString());
                    }
                    if (!checked.contains(category)) {
                        continue;
                    }
                }
            }
            eventList.add(item);
        }
        // A full refresh, since any number of rows may have appeared or gone.
        eventAdaptor.notifyDataSetChanged();

        if (eventList.size() > 0) {
            notFound.setVisibility(View.GONE);
        } else {
            // The text follows the mode, so an empty filter result and an empty ticket list read
            // differently.
            notFound.setText(isTicket ? "Belum ada tiket" : "Tidak ada event");
            notFound.setVisibility(View.VISIBLE);
        }
    }
}
