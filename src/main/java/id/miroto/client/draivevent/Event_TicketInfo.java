/*
 * Shows one booked ticket. onCreate reads a JSON string from the "str_event_data" extra and fills
 * the event, package and price-breakdown views from it. It loads the event picture and the QR code
 * through Glide, each from _global_function.TICKET_HOST plus a path taken from the JSON. Views
 * must be bound by initViewById before initListener and the JSON step run, since both use the view
 * fields. strterms and strQR_url are filled by the JSON step and read later by click listeners,
 * which open a bottom terms dialog, open QRScreen for the QR, toggle the breakdown and save the QR
 * to the gallery.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import id.miroto.client.ImageDownloader;
import id.miroto.client.R;
import id.miroto.client._global_function;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Event_TicketInfo extends AppCompatActivity {
    ImageView imgQrCode, imgEvent;
    LinearLayout llBack, llBreakdown;
    TextView tvTitle, tvLocation, tvDate, tvAmount, tvPackage_Title, tvRefund, tvPackage_Amount,
            tvAfterCount, tvAfterptice, tvAfterValue, tvFinal_date, tvTicket_quantity, tvFinal_Amount;
    Button btnDetails;
    /**
     * Both are set only inside onCreate's JSON block and read later by click listeners; they stay
     * null if parsing stops before they are assigned.
     */
    private String  strterms, strQR_url;
    private ArrayList<GS_EventTerms> gs_eventTermsArrayList;
    /**
     * True while the price breakdown is shown; it starts false, so the first tap on the total
     * shows the breakdown.
     */
    private boolean isShowPassword = false;
    ImageView imgQR;
    Button btnDownload;
    private static final String AUTHORITY = "id.miroto.client.fileprovider";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_ticket_info);

        initViewById();

        initListener();

        Intent i = getIntent();
        String jsonString = i.getStringExtra("str_event_data");
        // getString throws JSONException for any missing key. The catch logs and tells the user,
        // but every view after the failing key keeps its layout text and the download button gets
        // no listener.
        try {
            JSONObject jsonobject = new JSONObject(jsonString);

            // Event
            String str_eventImage = jsonobject.getString("event_img");
            String str_eventTitle = jsonobject.getString("event_title");
            String str_eventLocation = jsonobject.getString("event_location");
            String str_eventDate = jsonobject.getString("event_date");
            String str_ammount = jsonobject.getString("per_ticket");

            // Package
            String str_packageTitle= jsonobject.getString("package_title");
            String str_packageStatus = jsonobject.getString("package_refund_status");
            String str_packageAmount = jsonobject.getString("package_price");
            // The booking-date row shows the event date, since it reads the same "event_date" key
            // as str_eventDate.
            String str_packageDate = jsonobject.getString("event_date");
            String str_packageAmountCount = jsonobject.getString("quantity");
            String str_packageTotal= jsonobject.getString("total");
            String str_terms = jsonobject .getString("package_term_condition");
            strQR_url = jsonobject.getString("ticket_qr");

            // Price breakdown
            String str_afterpPrice = jsonobject.getString("package_price");
            String str_afterCount = jsonobject.getString("quantity");
            String str_afterTotal = jsonobject.getString("total");

            // TICKET_HOST is prefixed to the image path from the JSON; centerCrop fills imgEvent
            // and crops what overflows.
            Glide.with(Event_TicketInfo.this)
                    .load(_global_function.TICKET_HOST+str_eventImage)
                    .centerCrop()
                    .into(imgEvent);
            tvTitle.setText(str_eventTitle);
            tvLocation.setText(str_eventLocation);
            tvDate.setText(_global_function.EnglishTglLong(str_eventDate));
            tvAmount.setText(_global_function.FormatRupiah(str_ammount));

            tvPackage_Title.setText(str_packageTitle);
            // Only the exact string "1" gives "Refund allowed"; any other value, such as "0" or
            // "true", gives the other text.
            if (str_packageStatus.equals("1")){
                tvRefund.setText("Refund allowed");
            }else {
                tvRefund.setText("Refund not allowed");
            }
            tvPackage_Amount.setText(_global_function.FormatRupiah(str_packageAmount));

            tvFinal_date.setText(_global_function.EnglishTglLong(str_packageDate));
            tvTicket_quantity.setText(str_packageAmountCount);
            tvFinal_Amount.setText(_global_function.FormatRupiah(str_packageTotal));

            strterms = str_terms;


            tvAfterptice.setText(_global_function.FormatRupiah(str_afterpPrice));
            tvAfterCount.setText(str_afterCount);
            tvAfterValue.setText(_global_function.FormatRupiah(str_afterTotal));


            Glide.with(Event_TicketInfo.this)
                    .load(_global_function.TICKET_HOST+strQR_url)
                    .centerCrop()
                    .into(imgQR);




            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The QR is fetched again from the same TICKET_HOST plus ticket_qr address
                    // used for imgQR.
                    ImageDownloader.downloadToGallery(Event_TicketInfo.this,_global_function.TICKET_HOST +
                            strQR_url,"draivevent");
                    Toast.makeText(Event_TicketInfo.this,"QR successfully saved",Toast.LENGTH_LONG).show();
                }
            });



        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(Event_TicketInfo.this,"Ticket data could not be loaded",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Wires four click handlers and relies on initViewById having run first; otherwise each
     * setOnClickListener call is made on a null view and throws.
     */
    private void initListener() {
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Behaves like the system back key.
                onBackPressed();

            }
        });

        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the texts already on screen, so the dialog shows the formatted price and
                // the refund sentence rather than raw JSON values; null terms become an empty
                // string before they reach Html.fromHtml.
                showDialogTerms(strterms != null ? strterms : "",tvPackage_Title.getText().toString(),
                        tvPackage_Amount.getText().toString()
                        ,tvRefund.getText().toString());
            }
        });

        imgQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // QRScreen receives the raw ticket_qr path and adds TICKET_HOST itself.
                Intent i = new Intent(Event_TicketInfo.this,QRScreen.class);
                i.putExtra("str_url",strQR_url);
                startActivity(i);
            }
        });

        tvFinal_Amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips llBreakdown between GONE and VISIBLE and swaps the end arrow:
                // down when hidden, up when shown.
                if (isShowPassword){
                    llBreakdown.setVisibility(View.GONE);
                    isShowPassword = false;
                    tvFinal_Amount.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_outline_keyboard_arrow_down_24,0);
                }else {
                    llBreakdown.setVisibility(View.VISIBLE);
                    tvFinal_Amount.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_baseline_keyboard_arrow_up_24,0);
                    isShowPassword = true;
                }
            }
        });
    }

    /**
     * Builds a dialog from bottomsheet_terms showing the package title, price, refund text and
     * HTML-rendered terms, anchored to the bottom of the screen.
     */
    @SuppressLint({"ClickableViewAccessibility", "ShowToast"})
    private void showDialogTerms(String sterms, String strpackage_title, String strpackage_price,String strpackage_refund) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottomsheet_terms);
        dialog.show();

        // These lookups search the dialog's own layout, so tv_title and tv_price here are the
        // dialog's views, not the activity fields bound to the same ids.
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_price = dialog.findViewById(R.id.tv_price);
        TextView tv_refund = dialog.findViewById(R.id.tv_refund);
        TextView tv_terms = dialog.findViewById(R.id.tv_terms);
        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_terms.setText(Html.fromHtml(sterms, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_terms.setText(Html.fromHtml(sterms));
        }
        tv_title.setText(strpackage_title);
        tv_price.setText(strpackage_price);
        tv_refund.setText(strpackage_refund);


        // Stretches the window to full width, clears its default background, applies
        // DialogAnimation and pins it to the bottom edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);


    }

    /**
     * Each id must exist in activity_event_ticket_info; a missing one leaves its field null, and
     * the first setText or listener call on it throws.
     */
    private void initViewById() {
        imgQrCode = findViewById(R.id.img_qr_code);
        llBack = findViewById(R.id.btnBack);

        imgEvent = findViewById(R.id.img_event);
        tvTitle = findViewById(R.id.tv_title);
        tvLocation = findViewById(R.id.tv_location);
        tvDate = findViewById(R.id.tv_date);
        tvAmount = findViewById(R.id.tv_price);

        tvPackage_Title = findViewById(R.id.tv_title_package);
        tvRefund = findViewById(R.id.tv_refund);
        tvPackage_Amount= findViewById(R.id.tv_price_package);

        llBreakdown = findViewById(R.id.ll_breakdown);

        tvAfterCount =  findViewById(R.id.tv_counttotal);
        tvAfterptice = findViewById(R.id.tv_1price);
        tvAfterValue = findViewById(R.id.tv_aftervalue);

        tvFinal_date = findViewById(R.id.tv_sd_booking_date);
        tvTicket_quantity = findViewById(R.id.tv_sd_qty_value);
        tvFinal_Amount = findViewById(R.id.tv_sd_value);

        btnDetails = findViewById(R.id.btn_details);

        imgQR = findViewById(R.id.img_qr);
        btnDownload = findViewById(R.id.btn_save);

    }
    /**
     * Replaces gs_eventTermsArrayList with ten empty GS_EventTerms objects and returns that same
     * list.
     */
    private ArrayList<GS_EventTerms> setListDataTerms() {
        gs_eventTermsArrayList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {

            GS_EventTerms Gs_tournament = new GS_EventTerms();

            gs_eventTermsArrayList.add(Gs_tournament);

        }

        return gs_eventTermsArrayList;
    }


}
