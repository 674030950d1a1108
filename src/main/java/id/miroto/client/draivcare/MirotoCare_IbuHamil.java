/*
 * Sends the text typed in txtCari, as nik, to the bidan/json_check_reg endpoint along with the
 * messaging token and the session's FULLNAME, ID and coordinates. On a "true" status it stores the
 * returned kode_reg and puskesmas in the session and hands over to Draivcare_Chat. onCreate starts
 * the token request and wires the button, then skips the form entirely when the session already
 * holds a DC_ORDERID other than "-". The session map is reread before each request and after
 * resume, so the values sent are the latest stored ones. A dialog the user cannot cancel stays up
 * from the tap until the response or error handler dismisses it.
 */
package id.miroto.client.draivcare;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.firebase.client.Firebase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._sessionManager;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.library._pDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotoCare_IbuHamil extends AppCompatActivity {

    private Button btn_cek;
    private EditText txtCari;
    private _pDialog pDialog;
    private _sessionManager sessionManager;
    /**
     * Snapshot of the stored session values, not a live view, so it is fetched again in check_reg,
     * after createDraivcareSession and in onPostResume.
     */
    private HashMap<String, String> session;

    /**
     * Filled asynchronously by get_token's success callback and null until then, so a tap that
     * comes first posts the request before the token is known.
     */
    private String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draivcare_registrasi_ibuhamil);

        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        pDialog = new _pDialog(this, "Mohon tunggu...");

        // Firebase needs the Android context set before any Firebase client is used on this
        // screen.
        Firebase.setAndroidContext(this);
        // Only starts the token request; the token arrives later through the callback.
        get_token();

        txtCari = findViewById(R.id.txtCari);
        btn_cek = findViewById(R.id.btn_cek);
        btn_cek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_reg(txtCari.getText().toString());
            }
        });

        // An order already saved in the session skips this form; a missing key and the value "-"
        // both count as no order.
        String orderID = session.get("DC_ORDERID");
        if(orderID != null && !orderID.equals("-")){
            String pusID = session.get("DC_PUSKESMASID");
            String pusName = session.get("DC_NAMA_PUSKESMAS");
            // The same extras as a fresh registration are built from session values: the puskesmas
            // ID doubles as TOMOBILE, and phone and device token are passed as "-".
            Intent i = new Intent(MirotoCare_IbuHamil.this, Draivcare_Chat.class);
            i.putExtra("ORDERID", orderID);
            i.putExtra("PUSKESMASID", pusID);
            i.putExtra("TONAME", pusName);
            i.putExtra("TOMOBILE", pusID);
            i.putExtra("TOPHONENUMBER","-");
            i.putExtra("TODEVICE_TOKEN", "-");
            startActivity(i);
            // finish removes this screen, so Back from the chat does not return to the form.
            finish();
        }
    }

    private void get_token() {
        // Only success is handled; if the request fails, deviceToken keeps its previous value.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        deviceToken = s;
                        Log.e("Device Token", deviceToken);
                    }
                });
    }

    /**
     * nik is sent exactly as typed, untrimmed; an empty field is still posted and the server
     * decides.
     */
    private void check_reg(String nik) {
        // The user cannot dismiss the dialog, so only onResponse or onError closes it.
        pDialog.setCancelable(false);
        pDialog.show();

        // Rereads the session so that the name, client ID and latest coordinates stored elsewhere
        // are the ones sent.
        session = sessionManager.getSession();
        AndroidNetworking.post(_global_function.API_CARE_URL + "bidan/json_check_reg/")
                .addBodyParameter("nik", nik)

                .addBodyParameter("token", deviceToken)
                .addBodyParameter("nama", session.get("FULLNAME"))
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("latitude", session.get("LATITUDE"))
                .addBodyParameter("longitude", session.get("LONGITUDE"))

                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the status text "true" counts as success; a missing status key
                            // throws and goes to the catch.
                            if(response.getString("status").equals("true")){
                                // All three keys must be present; a missing one throws and reaches
                                // the catch before any session change or navigation.
                                String kode_reg = response.getString("kode_reg");
                                String id_pus = response.getString("id_puskesmas");
                                String nama_pus = response.getString("nama_puskesmas");

                                String msg = response.getString("message");
                                // Only messages longer than one character are shown, so an empty
                                // or one-character message produces no toast.
                                if(msg.length() > 1){
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                }

                                // Saved before starting the chat, so the session holds the new
                                // registration code and puskesmas by the time the chat opens.
                                sessionManager.createDraivcareSession(kode_reg, id_pus, nama_pus);
                                session = sessionManager.getSession();

                                Intent i = new Intent(MirotoCare_IbuHamil.this, Draivcare_Chat.class);
                                i.putExtra("ORDERID", kode_reg);
                                i.putExtra("PUSKESMASID", id_pus);
                                i.putExtra("TONAME", nama_pus);
                                i.putExtra("TOMOBILE", id_pus);
                                i.putExtra("TOPHONENUMBER","-");
                                i.putExtra("TODEVICE_TOKEN", "-");
                                startActivity(i);
                                finish();
                            }else{
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.system_problem), Toast.LENGTH_LONG).show();
                            Log.e("Query Exception", e.toString());
                            e.printStackTrace();
                        }
                        // Runs after the try/catch, so the dialog closes on the success,
                        // failure-status and parse-error paths alike.
                        pDialog.dismiss();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Request failures land here; the dialog is closed first and then the
                        // offline message is shown.
                        pDialog.dismiss();
                        Log.e("Query Exception", anError.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Picks up session changes made while the screen was in the background.
        session = sessionManager.getSession();
    }

    public void back(View view) {
        finish();
    }
}
