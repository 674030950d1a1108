/*
 * Runs a balance top-up screen. On start it asks the server whether a top-up is pending and shows
 * one of three panels: a bank-and-amount form, bank-transfer instructions, or a QRIS panel with a
 * generated QR code. onCreate wires the buttons and calls cek_deposit. A "before" answer fills the
 * bank spinner. An "after" answer, or a successful add_deposit request sent from the form, goes
 * through after_deposit and starts a repeating timer that polls cek_deposit_paid until the server
 * reports payment. Proof-of-transfer images come from the gallery or the camera through
 * onActivityResult, are compressed by _helperImage and posted by uploadImage. Fields such as
 * bank_selected, bukti_transfer, show_tip, statusPaid, file and imageUri carry state between these
 * asynchronous callbacks.
 */
package id.miroto.client.deposit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._helperImage;
import id.miroto.client._sessionManager;
import id.miroto.client._storageReadPermission;
import id.miroto.client._storageReadWritePermission;
import id.miroto.client.library._pDialog;
import id.miroto.client.transfer.TransferSaldo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deposit extends AppCompatActivity {
    private Spinner spinnerBank;
    /**
     * Built over the same nama and image lists that cek_deposit clears and refills, so each
     * rebuild of the bank list reaches the spinner through this one adapter.
     */
    private SpinnerAdapter adapter;
    private Button btnKirimBukti, btnKirimBuktiQRIS;
    private Button btnDownload, btnBatal, btnCekStatus;
    private HashMap<String, String> session;
    private _sessionManager sessionManager;
    private _pDialog pDialog;
    private TextView buktiTransfer, buktiTransferQRIS;
    private ProgressBar loading;
    /**
     * Parallel lists: index i holds a bank name in nama and its logo name in image for the same
     * spinner row. cek_deposit puts an empty entry at index 0, so server result 0 sits at position
     * 1.
     */
    private ArrayList<String> nama, image;
    /**
     * Set by the camera branch of show_dialog_img to the capture target. onActivityResult then
     * replaces it with the compressed file from _helperImage, and uploadImage deletes that file
     * after a successful upload.
     */
    private File file;
    /**
     * URI passed to the camera app as EXTRA_OUTPUT. On API 24 and above it is a FileProvider
     * content URI; below that it is a plain file URI.
     */
    private Uri imageUri;
    /**
     * Server-side file name of the uploaded proof. It stays null until after_deposit or a
     * successful upload sets it, and showImageOnDialog does nothing while it is null.
     */
    private String bukti_transfer;
    private Bitmap bitmap;
    private TextView textBankTujuan, textNominal, textNamaRekening;
    private EditText txtNominal;
    private ImageView copyTextBankTujuan, copyTextNominal;
    private ImageView img_qris, imgQRISLogo, imgBank;
    private TextView txtNominalQRIS, qris_topup_desc, bank_topup_desc;
    /**
     * Starts empty and is then copied from nama on each spinner selection. Picking placeholder row
     * 0 makes it "" again, and the deposit button rejects that.
     */
    private String bank_selected = "";
    private Button btnDeposit;
    /**
     * Copied from the server's show_tip flag in after_deposit. It decides whether the
     * check-payment dialog shows the tip field.
     */
    private boolean show_tip = false;
    /**
     * Set true by either the manual check or the poll once the server reports payment.
     * cek_deposit_paid tests it so the paid-state view changes are applied once.
     */
    private boolean statusPaid = false;
    /**
     * Set to 1 by saveImage after the PNG is written, and read by the countdown's onFinish to
     * choose between the success toast and the failure toast.
     */
    int downloadQRISStatus = 0;
    /**
     * Created during field initialisation on the main thread, so Runnables posted to it from the
     * Timer's background thread run on the UI thread, where views may be touched.
     */
    private Handler mTimerHandler =new Handler();
    /**
     * The polling timer and its task. startTimer replaces both, and stopTimer cancels the timer.
     */
    private Timer mTimer1;
    private TimerTask mTt1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit);

        // The networking library is set up before any request is built; the cek_deposit call at
        // the end of onCreate relies on this.
        AndroidNetworking.initialize(getApplicationContext());
        sessionManager = new _sessionManager(this);
        // The session map supplies "ID", sent as client_id in every request, and "FULLNAME", sent
        // as nama_client when a deposit is created.
        session = sessionManager.getSession();

        pDialog = new _pDialog(this, "Mohon Tunggu...");
        // The progress dialog cannot be dismissed by the user, so it stays up until the request
        // callback dismisses it.
        pDialog.setCancelable(false);

        nama = new ArrayList<>();
        image = new ArrayList<>();
        adapter = new SpinnerAdapter(Deposit.this, nama, image);

        spinnerBank = findViewById(R.id.spinnerBank);
        spinnerBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes nama directly because the adapter is built on the same list;
                // position 0 yields the empty placeholder.
                bank_selected = nama.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buktiTransfer = findViewById(R.id.buktiTransfer);
        buktiTransferQRIS = findViewById(R.id.buktiTransferQRIS);
        loading = (ProgressBar) findViewById(R.id.loading);
        txtNominal = findViewById(R.id.txtNominal);
        txtNominalQRIS = findViewById(R.id.txtNominalQRIS);
        qris_topup_desc = findViewById(R.id.qris_topup_desc);
        bank_topup_desc = findViewById(R.id.bank_topup_desc);
        btnDeposit = findViewById(R.id.btnDeposit);
        textBankTujuan = findViewById(R.id.textBankTujuan);
        textNominal = findViewById(R.id.textNominal);
        textNamaRekening = findViewById(R.id.textNamaRekening);
        copyTextBankTujuan = findViewById(R.id.copyTextBankTujuan);
        copyTextNominal = findViewById(R.id.copyTextNominal);
        img_qris = findViewById(R.id.img_qris);
        imgQRISLogo = findViewById(R.id.imgQRISLogo);
        imgBank = findViewById(R.id.imgBank);

        btnDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDigitsOnly returns true for empty text, so the length check below is still
                // needed. Text with dots, commas or a sign fails: "50.000" is rejected, "50000"
                // passes.
                boolean validNumber = TextUtils.isDigitsOnly(txtNominal.getText());
                String nominal = txtNominal.getText().toString();

                if(validNumber && bank_selected.length() > 0 && nominal.length() > 0){
                    // BigInteger parses digit strings of any length, so a value such as
                    // "99999999999" is compared and rejected as above the limit instead of
                    // overflowing an int parse.
                    BigInteger amount = new BigInteger(nominal);
                    // The accepted range is inclusive at both ends: 10000 and 2000000 pass, while
                    // 9999 and 2000001 are refused with a toast.
                    if(amount.compareTo(BigInteger.valueOf(10000)) < 0){
                        Toast.makeText(getApplicationContext(), "Mohon maaf, anda tidak bisa melakukan Topup dibawah nominal Rp 10,000", Toast.LENGTH_LONG).show();
                    }else if(amount.compareTo(BigInteger.valueOf(2000000)) > 0){
                        Toast.makeText(getApplicationContext(), "Mohon maaf, anda tidak bisa melakukan Topup diatas nominal Rp 2,000,000", Toast.LENGTH_LONG).show();
                    }else{
                        // The typed string is passed on rather than the parsed number, so "010000"
                        // passes the range check as 10000 but is sent as "010000".
                        konfirmasi_deposit(bank_selected, nominal);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Mohon lengkapi pilihan Bank dan Nominal Topup", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnKirimBukti = findViewById(R.id.btnKirimBukti);
        btnKirimBuktiQRIS = findViewById(R.id.btnKirimBuktiQRIS);
        btnDownload = findViewById(R.id.btnDownload);
        btnBatal = findViewById(R.id.btnBatal);
        btnCekStatus = findViewById(R.id.btnCekStatus);

        btnKirimBukti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both proof buttons, on the bank panel and on the QRIS panel, open the same
                // picker and upload to the same endpoint.
                show_dialog_img();
            }
        });

        btnCekStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(Deposit.this).create();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View v2 = inflater.inflate(R.layout.template_tip_qris, null);
                Button btn_ya = v2.findViewById(R.id.btn_ya);
                Button btn_tidak = v2.findViewById(R.id.btn_tidak);
                TextView lbl_tip = v2.findViewById(R.id.lbl_tip);
                EditText txtTip = v2.findViewById(R.id.txt_tip);
                ImageView goBack = v2.findViewById(R.id.goback);

                // The dialog's content depends on show_tip, which after_deposit copies from the
                // server's answer.
                if(!show_tip){
                    txtTip.setVisibility(View.GONE);
                    lbl_tip.setText("Pastikan kamu telah menyelesaikan pembayaran ini. Lanjutkan cek pembayaran ini ?");
                    btn_ya.setText("Ya");
                    btn_tidak.setText("Tidak");
                }else{
                    txtTip.setVisibility(View.VISIBLE);
                    lbl_tip.setText("Pastikan kamu telah menyelesaikan pembayaran ini. Masukkan tambahan Tip jika kamu menambahkan Tip pada saat melakukan pembayaran, kosongkan jika tidak.");
                    btn_ya.setText("Cek Pembayaran");
                    btn_tidak.setText("Batal");
                }

                goBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                btn_ya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // The tip field's visibility, not show_tip itself, decides what is sent: a
                        // hidden field always sends "0". Empty text from a visible field becomes
                        // "0" inside cekStatusApi.
                        if(txtTip.getVisibility() == View.VISIBLE){
                            cekStatusApi(txtTip.getText().toString());
                        }else{
                            cekStatusApi("0");
                        }
                    }
                });

                btn_tidak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(v2);
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        btnKirimBuktiQRIS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_dialog_img();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 29 the read/write permission helper is checked; from API 29 on only
                // the read helper is checked. When a check fails, the user is sent to the app's
                // settings page rather than shown a runtime prompt.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    if(!_storageReadWritePermission.permission(Deposit.this)){
                        open_permission_settings();
                    }else{
                        saveImage();
                    }
                }else{
                    // android version >= 10
                    if(!_storageReadPermission.permission(Deposit.this)){
                        open_permission_settings();
                    }else{
                        saveImage();
                    }
                }
            }
        });

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(Deposit.this).create();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                // The cancel request goes out only after this confirmation; dismissing the dialog
                // or pressing the negative button leaves the pending top-up as it is.
                View v2 = inflater.inflate(R.layout.template_confirm, null);
                Button btn_ya = v2.findViewById(R.id.btnYa);
                Button btn_tidak = v2.findViewById(R.id.btnTidak);
                TextView textView = v2.findViewById(R.id.txt_content);
                textView.setText("Batalkan Topup saldo ini ?");

                btn_ya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        batalkan_deposit();
                    }
                });

                btn_tidak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(v2);
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen ends polling through onDestroy.
                finish();
            }
        });

        buktiTransfer.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Shows the last proof name known from after_deposit or uploadImage, whichever
                    // set bukti_transfer most recently.
                    showImageOnDialog();
                }
            }
        );

        buktiTransferQRIS.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    showImageOnDialog();
                }
            }
        );

        // Opens the balance transfer screen on top of this one; this screen and its polling stay
        // alive underneath.
        findViewById(R.id.transfer_saldo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent go_to = new Intent(getApplicationContext(), TransferSaldo.class);
                startActivity(go_to);
            }
        });

        // The first server query decides which panel appears; its callbacks also hide the loading
        // indicator.
        cek_deposit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the Timer thread would keep posting cek_deposit_paid after the screen is
        // destroyed.
        stopTimer();
    }

    /**
     * Asks the server to verify the pending QRIS payment, sending the tip amount. On status "true"
     * it stops polling and swaps to the paid buttons; the server's message is shown either way
     * when long enough.
     */
    private void cekStatusApi(String tip) {
        if(tip.equals("")){
            // Only the empty string is normalised; any other text, numeric or not, is sent as
            // typed.
            tip = "0";
        }

        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_topup_qris/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("source", "deposit")
                .addBodyParameter("tip", tip)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    String message = response.getString("message");
                    String status = response.getString("status");
                    if(status.equals("true")){
                        // Payment is confirmed, so the background poll is no longer needed.
                        stopTimer();
                        statusPaid = true;
                        findViewById(R.id.btnStatusTerbayar).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnStatusBelumTerbayar).setVisibility(View.GONE);
                        findViewById(R.id.btnCekStatus).setVisibility(View.GONE);
                        findViewById(R.id.btnBatal).setVisibility(View.GONE);
                        findViewById(R.id.btnKirimBuktiQRIS).setVisibility(View.GONE);
                    }

                    // Messages of three characters or fewer are not shown, e.g. "ok" is skipped
                    // while "Paid" appears.
                    if(message.length() > 3){
                        Toast.makeText(Deposit.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                pDialog.dismiss();
                Log.e("Log", "Error");
                // A failed check also hides the loading indicator, in addition to the progress
                // dialog.
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Cancels the pending top-up. The response body is not read: any successful reply resets the
     * form to the "before" panel and reloads through cek_deposit.
     */
    private void batalkan_deposit() {
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "deposit/deposit_cancel/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                txtNominal.setText("");
                // Position 0 is the empty placeholder row, so no bank is preselected for the next
                // request.
                spinnerBank.setSelection(0);

                findViewById(R.id.before_deposit).setVisibility(View.VISIBLE);
                findViewById(R.id.bank_container).setVisibility(View.GONE);
                findViewById(R.id.qris_container).setVisibility(View.GONE);
                findViewById(R.id.attention_container).setVisibility(View.VISIBLE);
                findViewById(R.id.transfer_saldo).setVisibility(View.VISIBLE);

                buktiTransferQRIS.setVisibility(View.GONE);

                // Reloading fetches a fresh bank list and confirms the server's current state.
                cek_deposit();
            }

            @Override
            public void onError(ANError error) {
                Log.e("Log", "Error");
                pDialog.dismiss();
            }
        });
    }

    /**
     * Sends qris_support as "1" along with client_id. The reply's status and desc choose between
     * showing the bank form and rendering a pending top-up.
     */
    private void cek_deposit() {
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_deposit/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("qris_support", "1")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading indicator is cleared before any other check, so it disappears even
                // when the rest of the handler returns early.
                loading.setVisibility(View.GONE);
                // Closed before the answer came: Glide loads into no destroyed screen.
                if (isDestroyed()) return;

                try {
                    String status = response.getString("status");

                    if(status.equals("true")){
                        // The alert box is shown only for text longer than three characters;
                        // shorter or empty text hides it.
                        if(response.getString("bank_alert").length() > 3){
                            findViewById(R.id.containerBankAlert).setVisibility(View.VISIBLE);
                            TextView txt = (TextView) findViewById(R.id.txtBankAlert);
                            txt.setText(response.getString("bank_alert"));
                        }else{
                            findViewById(R.id.containerBankAlert).setVisibility(View.GONE);
                        }

                        String desc = response.getString("desc");
                        // before deposit
                        if(desc.equals("before")){
                            findViewById(R.id.before_deposit).setVisibility(View.VISIBLE);
                            findViewById(R.id.bank_container).setVisibility(View.GONE);
                            findViewById(R.id.qris_container).setVisibility(View.GONE);
                            findViewById(R.id.attention_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.transfer_saldo).setVisibility(View.VISIBLE);

                            // Clearing before refilling keeps repeated calls, such as the one
                            // after a cancel, from duplicating banks.
                            adapter.clear();
                            nama.clear();
                            image.clear();
                            // The empty first row keeps nama and image aligned with each other,
                            // and makes "no bank chosen" the default selection.
                            nama.add("");
                            image.add("");

                            JSONArray data = response.getJSONArray("result");
                            for(int i = 0; i < data.length(); i++){
                                JSONObject ob = data.getJSONObject(i);
                                nama.add(ob.getString("nama_bank"));
                                image.add(ob.getString("image"));
                            }

                            // The adapter is set again after the lists change so the spinner
                            // redraws from the new contents.
                            spinnerBank.setAdapter(adapter);
                        }else{
                            // after deposit
                            if(desc.equals("after")){
                                // Polling for payment starts before the pending top-up is
                                // rendered.
                                startTimer();
                                String bank = response.getString("nama_bank");
                                after_deposit(bank, response);
                            }
                        }
                    }else{
                        // Any status other than "true" shows the server's message instead of a
                        // panel.
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                Log.e("Log", "Error");
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on each timer tick. A "true" status stops the timer and, once only, guarded by
     * statusPaid, switches the QRIS panel to its paid state. The reply must carry both "message"
     * and "status"; if either is missing, the JSONException skips the status handling.
     */
    private void cek_deposit_paid() {
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_deposit_paid/")
                .addBodyParameter("client_id", session.get("ID"))
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String message = response.getString("message");
                    String status = response.getString("status");
                    if(status.equals("true")){
                        stopTimer();
                        // If the manual check already set statusPaid, this branch only stops the
                        // timer. Unlike cekStatusApi, this branch also hides the QRIS proof link.
                        if(!statusPaid){
                            statusPaid = true;
                            findViewById(R.id.btnStatusTerbayar).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnStatusBelumTerbayar).setVisibility(View.GONE);
                            findViewById(R.id.btnCekStatus).setVisibility(View.GONE);
                            findViewById(R.id.btnBatal).setVisibility(View.GONE);
                            findViewById(R.id.btnKirimBuktiQRIS).setVisibility(View.GONE);
                            buktiTransferQRIS.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                Log.e("Log", "Error");
                // Errors leave the timer running, so the next tick tries again.
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Renders a pending top-up from the server's reply: a bank value of exactly "QRIS" shows the
     * QR panel, and any other value shows the bank-transfer instructions. Each key read here must
     * be present in the reply.
     */
    private void after_deposit(String bank, JSONObject response){
        try {
            if(bank.equals("QRIS")){
                findViewById(R.id.before_deposit).setVisibility(View.GONE);
                findViewById(R.id.bank_container).setVisibility(View.GONE);
                findViewById(R.id.qris_container).setVisibility(View.VISIBLE);
                findViewById(R.id.attention_container).setVisibility(View.GONE);
                findViewById(R.id.transfer_saldo).setVisibility(View.VISIBLE);

                String qris = response.getString("qris_content");
                String nominal = response.getString("nominal");
                String nominal_desc = response.getString("nominal_desc");
                String image = response.getString("image");

                // The logo URL is a plain concatenation of the stored UPLOAD_PATH, the bank_path
                // string resource and the image name; no separator is added between them.
                String finalImage = _sessionManager.getValue(this, "UPLOAD_PATH") + getApplicationContext().getString(R.string.bank_path) + image;

                Glide.with(this).load(finalImage).into(imgQRISLogo);

                int dimension = 1024;
                // The QR code is drawn at 1024 by 1024 pixels from the qris_content text. It is
                // set as a bitmap, which saveImage later reads back as a BitmapDrawable.
                Bitmap qrCodeBitmap = QRCode.from(qris).withSize(dimension, dimension).bitmap();
                img_qris.setImageBitmap(qrCodeBitmap);

                txtNominalQRIS.setText(_global_function.FormatRupiah(nominal));
                // nominal_desc is parsed as HTML, so markup sent by the server is rendered rather
                // than shown as text.
                qris_topup_desc.setText(Html.fromHtml(nominal_desc));

                // A non-empty proof name makes the proof link visible below.
                bukti_transfer = response.getString("bukti");

                // Each server flag shows its button only for the exact string "1"; any other value
                // hides it.
                if(response.getString("show_cancel").equals("1")){
                    btnBatal.setVisibility(View.VISIBLE);
                }else{
                    btnBatal.setVisibility(View.GONE);
                }

                if(response.getString("show_cek_pembayaran").equals("1")){
                    btnCekStatus.setVisibility(View.VISIBLE);
                }else{
                    btnCekStatus.setVisibility(View.GONE);
                }

                if(response.getString("show_tip").equals("1")){
                    show_tip = true;
                }else{
                    show_tip = false;
                }

                // The link is only ever made visible here, never hidden, so a link shown by an
                // earlier render stays visible.
                if(bukti_transfer.length() > 0){
                    buktiTransferQRIS.setVisibility(View.VISIBLE);
                }
            }else{
                findViewById(R.id.before_deposit).setVisibility(View.GONE);
                findViewById(R.id.bank_container).setVisibility(View.VISIBLE);
                findViewById(R.id.qris_container).setVisibility(View.GONE);
                findViewById(R.id.attention_container).setVisibility(View.VISIBLE);
                findViewById(R.id.transfer_saldo).setVisibility(View.VISIBLE);

                String nominal = response.getString("nominal");
                String no_rekening = response.getString("no_rekening");
                String nama_rekening = response.getString("nama_rekening");
                String image = response.getString("image");
                String nominal_desc = response.getString("nominal_desc");
                String finalImage = _sessionManager.getValue(this, "UPLOAD_PATH") + getApplicationContext().getString(R.string.bank_path) + image;

                Glide.with(this).load(finalImage).into(imgBank);

                // The description is replaced only when longer than three characters; otherwise
                // the previous text stays.
                if(nominal_desc.length() > 3){
                    bank_topup_desc.setText(Html.fromHtml(nominal_desc));
                }

                bukti_transfer = response.getString("bukti");

                // The listeners are set again on every render and capture this reply's values, so
                // the most recent render decides what is copied.
                copyTextBankTujuan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // Dashes are removed before copying, e.g. "123-456-789" is copied as
                        // "123456789", while the displayed line below keeps them.
                        ClipData myClip = ClipData.newPlainText("Label", no_rekening.replace("-", ""));
                        myClipboard.setPrimaryClip(myClip);
                        Toast.makeText(getApplicationContext(), "Rekening Bank di copy", Toast.LENGTH_LONG).show();
                    }
                });

                copyTextNominal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The raw nominal value from the server is copied, not the FormatRupiah
                        // text shown on screen.
                        ClipData myClip = ClipData.newPlainText("Label", nominal);
                        myClipboard.setPrimaryClip(myClip);
                        Toast.makeText(getApplicationContext(), "Nominal Transfer di copy", Toast.LENGTH_LONG).show();
                    }
                });

                String bankTransfer = bank + " : " + no_rekening;
                String nominalTransfer = _global_function.FormatRupiah(nominal);

                textBankTujuan.setText(bankTransfer);
                textNominal.setText(nominalTransfer);
                textNamaRekening.setText(nama_rekening);

                if(bukti_transfer.length() > 0){
                    buktiTransfer.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // A missing key is rethrown as an unchecked exception, so it is not caught inside this
            // method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a yes/no dialog with the formatted amount and the bank name; only the positive button
     * goes on to deposit.
     */
    private void konfirmasi_deposit(String namaBank, String nominal) {
        AlertDialog alertDialog = new AlertDialog.Builder(Deposit.this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View v = inflater.inflate(R.layout.template_confirm, null);
        Button btn_ya = v.findViewById(R.id.btnYa);
        Button btn_tidak = v.findViewById(R.id.btnTidak);

        TextView textView = v.findViewById(R.id.txt_content);
        textView.setText("Topup saldo miroto sebesar " + _global_function.FormatRupiah(nominal) + " via Bank "+ namaBank +" ?");

        btn_ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                deposit(namaBank, nominal);
            }
        });

        btn_tidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Creates the top-up on the server with a fixed status_client of "CLIENT". A "true" reply is
     * passed straight to after_deposit, so it must carry the same keys that method reads.
     */
    private void deposit(String namaBank, String nominal) {
        pDialog.show();
        AndroidNetworking.post(_global_function.API_URL + "deposit/add_deposit/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("nama_client", session.get("FULLNAME"))
                .addBodyParameter("status_client", "CLIENT")
                .addBodyParameter("nama_bank", namaBank)
                .addBodyParameter("nominal", nominal)
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    String status = response.getString("status");

                    if(status.equals("true")){
                        // Polling for payment starts as soon as the server accepts the new top-up.
                        startTimer();
                        String bank = response.getString("nama_bank");
                        after_deposit(bank, response);
                    }else{
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ANError error) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Mohon maaf, terjadi kesalahan", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Offers to open this app's system details page so the user can grant storage access; the
     * negative button just closes the dialog.
     */
    private void open_permission_settings() {
        AlertDialog alertDialog = new AlertDialog.Builder(Deposit.this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View v = inflater.inflate(R.layout.template_confirm, null);
        Button btn_ya = v.findViewById(R.id.btnYa);
        Button btn_tidak = v.findViewById(R.id.btnTidak);
        TextView textView = v.findViewById(R.id.txt_content);
        textView.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");

        btn_ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI points the settings screen at this app's own entry.
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These flags keep the settings screen out of the back stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });

        btn_tidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Lets the user pick a proof image from the gallery (request code 1) or take one with the
     * camera (request code 2). onActivityResult branches on those codes. The two API branches
     * differ only in which permission helper is checked.
     */
    private void show_dialog_img() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // android version < 10
            if(!_storageReadWritePermission.permission(this)){
                open_permission_settings();
            }else{
                // Granted permission
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle( "Pilih gambar dari" );
                String[] image_type = { "Gallery", "Camera" };

                builder.setItems( image_type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which){
                            case 0:
                                // Gallery
                                intent = new Intent();
                                intent.setType( "image/*" );
                                intent.setAction( Intent.ACTION_PICK );
                                startActivityForResult( Intent.createChooser( intent, "Select Picture" ), 1 );
                            break;
                            case 1:
                                // Camera
                                final String fn = _helperImage.getUriFile(Deposit.this.getApplicationContext());
                                final String fileName = (fn + "/" + _helperImage.getFilename());
                                // The capture target is kept in fields because, with EXTRA_OUTPUT
                                // set, onActivityResult finds the photo through file and imageUri
                                // rather than through the returned intent.
                                file = new File(fileName);
                                imageUri = Uri.fromFile(file);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                                }

                                intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult( intent, 2 );
                            break;
                        }
                    }
                } );

                builder.show();
            }
        }else{
            // android version >= 10
            if(!_storageReadPermission.permission(this)){
                open_permission_settings();
            }else{
                // Granted permission
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle( "Pilih gambar dari" );
                String[] image_type = { "Gallery", "Camera" };

                builder.setItems( image_type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which){
                            case 0:
                                // Gallery
                                intent = new Intent();
                                intent.setType( "image/*" );
                                intent.setAction( Intent.ACTION_PICK );
                                startActivityForResult( Intent.createChooser( intent, "Select Picture" ), 1 );
                                break;
                            case 1:
                                // Camera
                                final String fn = _helperImage.getUriFile(Deposit.this.getApplicationContext());
                                final String fileName = (fn + "/" + _helperImage.getFilename());
                                file = new File(fileName);
                                imageUri = Uri.fromFile(file);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                                }

                                intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult( intent, 2 );
                                break;
                        }
                    }
                } );

                builder.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // The gallery branch needs RESULT_OK and a non-null data URI; cancelling the picker does
        // nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String picturePath;

            try {
                // The content URI is turned into a path before compression. The compressed result
                // comes back through the helper's imageFile field, which is read right after the
                // call.
                picturePath = _helperImage.getRealPathFromURI(this, data.getData());
                _helperImage.compressImage(getApplicationContext(), picturePath, "gallery");
                file = _helperImage.imageFile;

                uploadImage(file);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            // The camera result is judged by whether the target file exists, not by resultCode.
            if (file.exists()) {
                try {
                    // The compressed bitmap is kept in a field, and the file to upload is again
                    // taken from the helper's imageFile.
                    bitmap = _helperImage.compressImage(getApplicationContext(), imageUri.getPath(), "camera");
                    file = _helperImage.imageFile;
                    uploadImage(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the proof image as a multipart upload with client_id. A null file shows a prompt to
     * choose an image instead of sending anything.
     */
    private void uploadImage(File file){
        if(file != null){
            AndroidNetworking.upload(_global_function.API_URL + "deposit/upload_bukti/")
                .addMultipartParameter("client_id", session.get("ID"))
                .addMultipartFile("image", file)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // The progress dialog is shown from the progress callback, so it appears
                        // once bytes start to go out rather than when the request is built.
                        pDialog.show();
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if(status.equals("true")){
                                // This deletes the file field. Both callers pass that same field,
                                // so it is the file just uploaded.
                                Deposit.this.file.delete();
                                pDialog.dismiss();
                                Toast.makeText(Deposit.this, "Bukti transfer berhasil dikirim", Toast.LENGTH_SHORT).show();
                                buktiTransfer.setVisibility(View.VISIBLE);
                                buktiTransferQRIS.setVisibility(View.VISIBLE);
                                // The upload reply names the stored proof under "bukti_transfer",
                                // whereas after_deposit reads "bukti".
                                bukti_transfer = response.getString("bukti_transfer");

                            }else{
                                pDialog.dismiss();
                                Toast.makeText(Deposit.this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Error", anError.toString());
                        pDialog.dismiss();
                        Toast.makeText(Deposit.this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
                    }
                });
        }else{
            Toast.makeText(this, "Silahkan pilih gambar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the current proof in a full-screen dialog. The image URL is built from UPLOAD_PATH,
     * the deposit_image_path resource and bukti_transfer. Zoom is disabled.
     */
    public void showImageOnDialog(){
        if(bukti_transfer != null){
            String finalImage = _sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.deposit_image_path) + bukti_transfer;
            final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.dialog_full_image);
            PhotoView photoView = dialog.findViewById(R.id.full_image);
            photoView.setZoomable(false);
            ImageButton close_image_dialog = dialog.findViewById(R.id.close_image_dialog);
            Glide.with(this).load(finalImage).into(photoView);

            close_image_dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            // After the dialog is shown, its window is sized to full width, with the height
            // wrapping the image.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            if (window != null) {
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Writes the displayed QR bitmap as a PNG into the MediaStore image collection, named by the
     * current time in milliseconds. On API 29 and above it goes under the Pictures relative path.
     * The result toast appears only after a five-second countdown.
     */
    private void saveImage() {
        final ContentResolver resolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".png");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        Uri uri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        final Uri imageUri = resolver.insert(uri, contentValues);
        pDialog.show();
        // The write below runs on the main thread right after the countdown starts, so by onFinish
        // downloadQRISStatus already reflects it.
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
                if(downloadQRISStatus == 1){
                    Toast.makeText(Deposit.this, "QRIS berhasil tersimpan", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(Deposit.this, "QRIS gagal tersimpan", Toast.LENGTH_LONG).show();
                }
            }
        }.start();

        try {
            // The cast needs the QR view to hold a BitmapDrawable; after_deposit provides one
            // through setImageBitmap.
            BitmapDrawable drawable = (BitmapDrawable) img_qris.getDrawable();

            Bitmap bitmap = drawable.getBitmap();
            OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            // PNG is lossless, so Android ignores the quality argument of 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            Objects.requireNonNull(fos);
            fos.close();
            downloadQRISStatus = 1;
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so the status flag is not set and the error
            // is not caught here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Cancels and purges the timer but leaves the field set. A cancelled Timer cannot schedule
     * again, which is why startTimer always creates a new one. Calling this again just cancels the
     * already-cancelled timer.
     */
    private void stopTimer(){
        if(mTimer1!=null){
            mTimer1.cancel();
            mTimer1.purge();
        }
    }

    private void startTimer(){
        // Stopping first means at most one polling timer exists, even though both cek_deposit and
        // deposit call this method.
        stopTimer();
        mTimer1 = new Timer();
        mTt1 = new TimerTask() {
            public void run() {
                // TimerTask.run executes on the Timer's background thread; posting to
                // mTimerHandler moves the request and its view updates to the main thread.
                mTimerHandler.post(new Runnable() {
                    public void run(){
                        cek_deposit_paid();
                    }
                });
            }
        };

        // The first poll runs after 3000 ms, then one about every 5000 ms, e.g. at roughly 3 s, 8
        // s and 13 s. Timer.schedule uses fixed delay, so a late run pushes the later ones back.
        mTimer1.schedule(mTt1, 3000, 5000);
    }
}
