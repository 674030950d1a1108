/*
 * Shows one QRIS deposit order, chosen by the "order_id" intent extra. onCreate fetches the order
 * from deposit/cek_order_qris, and after_deposit fills the screen from the reply: it renders the
 * QR code on the device from qris_content and sets the amount, description, logo and paid or
 * unpaid buttons. At the same time a Timer polls deposit/cek_order_qris_paid through a main-thread
 * Handler until a "true" status or onDestroy stops it. The user can also ask for a manual check,
 * with an optional tip, through deposit/cek_topup_qris. The fields file, imageUri and
 * bukti_transfer carry state from the picker intents through onActivityResult and the upload
 * callback to the full-screen proof viewer, and saveImage writes the rendered QR bitmap into the
 * shared image collection.
 */
package id.miroto.client.deposit;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request sends session "ID" as client_id and the order_id extra. Network callbacks change
 * the buttons and the progress dialog directly. Only the initial order fetch and after_deposit
 * check isActivityAlive first.
 */
public class QrisOrder extends AppCompatActivity {
    private _pDialog pDialog;
    private File file;
    private Bitmap bitmap;
    private ProgressBar loading;
    private ImageView img_qris,imgQRISLogo;
    private TextView qris_topup_desc, buktiTransferQRIS, txtNominalQRIS;
    /**
     * bukti_transfer holds the proof file name the server returns. It stays null until
     * after_deposit or a successful upload sets it, and showImageOnDialog appends it to the upload
     * path to build the image URL.
     */
    private String bank_selected = "",bukti_transfer;
    /**
     * Copied from the order reply's show_tip flag. It decides whether the manual check dialog
     * offers a tip field. Before the order reply arrives it is false, so the plain yes/no prompt
     * is shown.
     */
    private boolean show_tip = false;
    /**
     * Set once the order is known to be paid, either from after_deposit's PAID status or from the
     * first successful poll. It keeps the poll's paid toast from showing more than once or after
     * the order already loaded as paid.
     */
    private boolean statusPaid = false;
    private Button btnKirimBuktiQRIS, btnCekStatus,btnDownload;
    private LinearLayout btnContainer;
    private Button btnStatusBelumTerbayar, btnStatusTerbayar;
    /**
     * The Timer runs its task on its own background thread. For that reason startTimer posts each
     * poll through mTimerHandler rather than calling the network method directly.
     */
    private Timer mTimer1;
    private TimerTask mTt1;
    /**
     * The camera output location. onActivityResult later reads its path, because a capture with
     * EXTRA_OUTPUT does not have to return the image in the result intent.
     */
    private Uri imageUri;
    private String order_id;

    private HashMap<String, String> session;
    private _sessionManager sessionManager;

    /**
     * Set to 1 by saveImage only after the PNG has been written. The countdown in saveImage reads
     * it to choose the success or failure toast.
     */
    int downloadQRISStatus = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it. This field is set
     * while the activity is being built, so posted polls run on the main thread.
     */
    private Handler mTimerHandler = new Handler();


    /**
     * Returns false once the activity is finishing or destroyed. Callbacks use it so late network
     * replies do not touch views or Glide after the screen is gone.
     */
    private boolean isActivityAlive() {
        if (isFinishing()) {
            return false;
        }
        if (isDestroyed()) {
            return false;
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_qris_order);
        // The networking library is set up with the application context before the first request
        // below is built.
        AndroidNetworking.initialize(getApplicationContext());

        sessionManager = new _sessionManager(QrisOrder.this);
        session = sessionManager.getSession();

        // One progress dialog serves the manual check, the proof upload and the QR save. Because
        // it is not cancelable, the user waits until the matching callback or countdown dismisses
        // it.
        pDialog = new _pDialog(QrisOrder.this,"Mohon Tunggu...");
        pDialog.setCancelable(false);

        buktiTransferQRIS = (TextView) findViewById(R.id.buktiTransferQRIS);
        loading = (ProgressBar) findViewById(R.id.loading);
        txtNominalQRIS = (TextView) findViewById(R.id.txtNominalQRIS);
        qris_topup_desc = (TextView) findViewById(R.id.qris_topup_desc);
        img_qris = (ImageView) findViewById(R.id.img_qris);
        imgQRISLogo = (ImageView) findViewById(R.id.imgQRISLogo);
        btnKirimBuktiQRIS = (Button) findViewById(R.id.btnKirimBuktiQRIS);
        btnCekStatus = (Button) findViewById(R.id.btnCekStatus);
        btnDownload =  findViewById(R.id.btnDownload);
        btnContainer =  findViewById(R.id.btn_container);
        btnStatusBelumTerbayar = (Button) findViewById(R.id.btnStatusBelumTerbayar);
        btnStatusTerbayar = (Button) findViewById(R.id.btnStatusTerbayar);

        // No default is applied. Whatever this extra holds is sent unchanged as order_id in every
        // request this screen makes.
        order_id = getIntent().getStringExtra("order_id");

        btnKirimBuktiQRIS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_dialog_img();
            }
        });

        btnCekStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater;
                final AlertDialog alertDialog1 = new AlertDialog.Builder(QrisOrder.this).create();

                layoutInflater = LayoutInflater.from(getApplicationContext());
                final View wrapper = layoutInflater.inflate(R.layout.template_tip_qris, null);
                Button btn_ya = (Button) wrapper.findViewById(R.id.btn_ya);
                Button btn_tidak = (Button) wrapper.findViewById(R.id.btn_tidak);
                TextView lbl_tip = (TextView) wrapper.findViewById(R.id.lbl_tip);
                EditText txt_tip = (EditText) wrapper.findViewById(R.id.txt_tip);
                ImageView goback = (ImageView) wrapper.findViewById(R.id.goback);

                // The dialog has two forms. Without a tip field it is a plain confirmation with
                // "Ya"/"Tidak". With the field shown, the buttons are relabelled and the entered
                // tip is sent.
                if (!show_tip) {
                    txt_tip.setVisibility(View.GONE);
                    lbl_tip.setText("Pastikan kamu telah menyelesaikan pembayaran ini. Lanjutkan cek pembayaran ini ?");
                    btn_ya.setText("Ya");
                    btn_tidak.setText("Tidak");
                } else {
                    txt_tip.setVisibility(View.VISIBLE);
                    lbl_tip.setText("Pastikan kamu telah menyelesaikan pembayaran ini. Masukkan tambahan Tip jika kamu menambahkan Tip pada saat melakukan pembayaran, kosongkan jika tidak.");
                    btn_ya.setText("Cek Pembayaran");
                    btn_tidak.setText("Batal");
                }

                goback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog1.dismiss();
                    }
                });

                btn_ya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog1.dismiss();
                        // Whether the field is visible decides what is sent. If it is hidden, the
                        // tip is "0". If it is visible and left empty, "" is passed, and
                        // cekStatusApi turns that into "0" as well.
                        if (txt_tip.getVisibility() == View.VISIBLE) {
                            cekStatusApi(txt_tip.getText().toString());
                        } else {
                            cekStatusApi("0");
                        }
                    }
                });
                btn_tidak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog1.dismiss();
                    }
                });

                alertDialog1.setView(wrapper);
                alertDialog1.setCancelable(true);
                alertDialog1.show();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validation permission when sdk 28 or below
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // android 9 or below
                    if (!_storageReadWritePermission.permission(QrisOrder.this)) {
                        // Without storage permission, the user is offered the app settings page
                        // instead, and nothing is saved. The button has to be tapped again after
                        // access is granted.
                        open_permission_settings();
                    } else {
                        saveImage();
                    }
                } else {
                    // android 10 or above
                    if (!_storageReadPermission.permission(QrisOrder.this)) {
                        open_permission_settings();
                    } else {
                        saveImage();
                    }
                }

            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buktiTransferQRIS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOnDialog();
            }
        });

        // This fetch fills in the whole order view. Until its reply arrives, the spinner stays up
        // and the QR container stays hidden.
        cekOrderQrisApi();

        // Polling starts at once and does not wait for the order fetch. Its first check therefore
        // runs about three seconds after the screen opens, whether or not the order has loaded.
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the Timer so its thread no longer posts payment checks once the activity is
        // gone.
        stopTimer();
    }
    private void cekOrderQrisApi() {
        // Loads the order shown on this screen. A status of "true" hands the whole reply to
        // after_deposit. Any other status shows the server's message as a toast and leaves the QR
        // container hidden.
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_order_qris/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isActivityAlive()) {
                            loading.setVisibility(View.GONE);
                            try {
                                // The status is compared as text, so only the exact string "true"
                                // counts as success.
                                if (response.getString("status").equals("true")) {
                                    after_deposit(response);
                                } else {
                                    Toast.makeText(QrisOrder.this.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // A reply without status or message ends here. Only the spinner
                                // has changed, so the screen shows no order.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // On a network error only the spinner is hidden. There is no retry, and
                        // the QR container stays hidden.
                        Log.e("Log", "Error");
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Manual payment check, started from the confirmation dialog. An empty tip becomes "0". Any
     * other text is sent as typed, without any numeric check.
     */
    private void cekStatusApi(String tip) {
        if (tip.equals("")) {
            tip = "0";
        }

        pDialog.show();

        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_topup_qris/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("source","order")
                .addBodyParameter("order_id",order_id)
                .addBodyParameter("tip", tip)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The message is read before the status. If the reply has no message,
                            // the JSONException skips the paid handling, and the buttons stay as
                            // they were.
                            String message = response.getString("message");

                            if(response.getString("status").equals("true")){

                                btnStatusTerbayar.setVisibility(View.VISIBLE);
                                btnStatusBelumTerbayar.setVisibility(View.GONE);
                                btnCekStatus.setVisibility(View.GONE);

                                // Once the server reports the order paid, polling is no longer
                                // needed. The same button state is set here as in cek_qris_paid.
                                stopTimer();

                            }

                            // show message only when it is longer than 3 characters
                            if(message.length() > 3) {
                                Toast.makeText(QrisOrder.this,message, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        // The progress dialog is dismissed on both success and error, because
                        // cekStatusApi showed it before sending.
                        pDialog.dismiss();
                        Log.e("Log", "Error");
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Called on every timer tick. A status other than "true" is ignored without a message, so the
     * next tick simply tries again. A "true" reply switches the buttons to paid and stops the
     * timer.
     */
    private void cek_qris_paid(){
        AndroidNetworking.post(_global_function.API_URL + "deposit/cek_order_qris_paid/")
                .addBodyParameter("client_id", session.get("ID"))
                .addBodyParameter("order_id", order_id)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            String message = response.getString("message");

                            if(response.getString("status").equals("true")){
                                btnStatusTerbayar.setVisibility(View.VISIBLE);
                                btnStatusBelumTerbayar.setVisibility(View.GONE);
                                btnCekStatus.setVisibility(View.GONE);
                                stopTimer();

                                // Between stopTimer and this point, a tick that was already posted
                                // can still deliver a second "true" reply. The flag keeps the
                                // toast to one.
                                if(!statusPaid){
                                    statusPaid = true;
                                    if(message.length() > 3){
                                        Toast.makeText(QrisOrder.this,message, Toast.LENGTH_LONG).show();
                                    }
                                }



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
     * Reads the order fields in sequence. Any missing key stops the method partway, and only the
     * views handled before that key have been updated.
     */
    private void after_deposit(JSONObject response){
        if(isActivityAlive()) {
            try {
                findViewById(R.id.qris_container).setVisibility(View.VISIBLE);

                String qris_content = response.getString("qris_content");
                String nominal = response.getString("nominal");
                String nominal_desc = response.getString("nominal_desc");


                // The button row's weight sum matches how many of its buttons stay visible. It is
                // two when proof upload is allowed, and one after the upload button is hidden.
                if(response.getString("upload_bukti").equals("1")){
                    btnContainer.setWeightSum(2);
                }else{
                    btnContainer.setWeightSum(1);
                    btnKirimBuktiQRIS.setVisibility(View.GONE);
                }

                // The paid state first sets all three status buttons. The show_cek_pembayaran
                // check that follows can still override the check button. For example, PAID with
                // show_cek_pembayaran "1" shows both the paid badge and the check button.
                if(response.getString("paid_status").equals("PAID")){
                    statusPaid = true;
                    btnStatusTerbayar.setVisibility(View.VISIBLE);
                    btnStatusBelumTerbayar.setVisibility(View.GONE);
                    btnCekStatus.setVisibility(View.GONE);

                }else{
                    btnStatusTerbayar.setVisibility(View.GONE);
                    btnStatusBelumTerbayar.setVisibility(View.VISIBLE);
                    btnCekStatus.setVisibility(View.VISIBLE);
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

                String logoQRIS = response.getString("image");
                // The logo URL is the stored UPLOAD_PATH, then the bank_path string resource, then
                // the image name from the reply.
                String imgURL = _sessionManager.getValue(this, "UPLOAD_PATH") + getApplicationContext().getString(R.string.bank_path) + logoQRIS;
                Glide.with(this)
                        .load(imgURL)
                        .into(imgQRISLogo);



                // The QR code is generated on the device as a 1024×1024 bitmap from the payload
                // text. saveImage later reads this same bitmap back from img_qris.
                Bitmap qris_bitmap = QRCode.from(qris_content).withSize(1024, 1024).bitmap();
                img_qris.setImageBitmap(qris_bitmap);

                // The nominal string is formatted for display. The description is parsed as HTML
                // so its markup is rendered.
                txtNominalQRIS.setText(_global_function.FormatRupiah(nominal));
                qris_topup_desc.setText(Html.fromHtml(nominal_desc));

                // An empty proof name leaves the proof view hidden. A non-empty one shows it, so
                // the user can open the image already uploaded for this order.
                bukti_transfer = response.getString("bukti");

                if(bukti_transfer.length() > 0){
                    buktiTransferQRIS.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                // Unlike the other JSON handlers in this activity, this one rethrows the error as
                // an unchecked exception instead of printing it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Confirmation dialog that, on "yes", opens this app's system details page, where the user can
     * grant storage access.
     */
    private void open_permission_settings() {
        final AlertDialog alertDialog1 = new AlertDialog.Builder(QrisOrder.this).create();

        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View wrapper = layoutInflater.inflate(R.layout.template_confirm, null);
        Button yes_btn = (Button) wrapper.findViewById(R.id.btnYa);
        Button no_btn = (Button) wrapper.findViewById(R.id.btnTidak);
        TextView txt_content = (TextView) wrapper.findViewById(R.id.txt_content);
        txt_content.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");


        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the application details settings screen
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package:" URI with this app's package name points the settings screen at this
                // app.
                intent.setData(Uri.parse("package:" + QrisOrder.this.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The settings screen starts in a new task, is not kept in the back history and
                // does not appear in recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                alertDialog1.dismiss();
            }
        });

        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog1.dismiss();
            }
        });

        alertDialog1.setView(wrapper);
        alertDialog1.setCancelable(true);
        alertDialog1.show();
    }

    /**
     * Asks whether the proof comes from the gallery or the camera. Before Android 10 it needs
     * read/write storage permission, and from Android 10 on only read permission. Apart from that
     * check, both branches build the same dialog and intents.
     */
    private void show_dialog_img() {
        // is permission enabled ?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // android 9 or below
            if (!_storageReadWritePermission.permission(QrisOrder.this)) {
                open_permission_settings();
            } else {
                // show dialog for upload image
                AlertDialog.Builder builder = new AlertDialog.Builder(QrisOrder.this);
                builder.setTitle("Pilih gambar dari");
                String[] pictureDialogItems = {
                        "Gallery",
                        "Camera"};
                builder.setItems(pictureDialogItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent galleryIntent = new Intent();
                                        galleryIntent.setType("image/*");
                                        galleryIntent.setAction(Intent.ACTION_PICK);
                                        // Request code 1 marks a gallery pick in onActivityResult.
                                        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 1);
                                        break;
                                    case 1:


                                        // The capture target is kept in the fields file and
                                        // imageUri. onActivityResult uses these fields to find the
                                        // photo, because the camera's result intent does not have
                                        // to carry it.
                                        String pathToFile = _helperImage.getUriFile(QrisOrder.this.getApplicationContext()) + "/" + _helperImage.getFilename();
                                        file = new File(pathToFile);
                                        imageUri = Uri.fromFile(file);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            imageUri = FileProvider.getUriForFile(QrisOrder.this.getApplicationContext(), QrisOrder.this.getPackageName() + ".provider", file);
                                        }
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                        // Request code 2 marks a camera capture in
                                        // onActivityResult.
                                        startActivityForResult(intent, 2);
                                        break;
                                }
                            }
                        });
                builder.show();
            }

        } else {
            // android 10 or above
            if (!_storageReadPermission.permission(QrisOrder.this)) {
                open_permission_settings();
            } else {

                // show dialog for upload image
                AlertDialog.Builder builder = new AlertDialog.Builder(QrisOrder.this);
                builder.setTitle("Pilih gambar dari");
                String[] pictureDialogItems = {
                        "Gallery",
                        "Camera"};
                builder.setItems(pictureDialogItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent galleryIntent = new Intent();
                                        galleryIntent.setType("image/*");
                                        galleryIntent.setAction(Intent.ACTION_PICK);
                                        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 1);
                                        break;
                                    case 1:
                                        //akses kamera
                                        String pathToFile = _helperImage.getUriFile(QrisOrder.this.getApplicationContext()) + "/" + _helperImage.getFilename();
                                        // Same camera setup as in the pre-Android 10 branch. The
                                        // target is kept in file and imageUri for
                                        // onActivityResult.
                                        file = new File(pathToFile);
                                        imageUri = Uri.fromFile(file);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            imageUri = FileProvider.getUriForFile(QrisOrder.this.getApplicationContext(), QrisOrder.this.getPackageName() + ".provider", file);
                                        }
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                        startActivityForResult(intent, 2);
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result is used only when the user confirmed a choice and the intent carries an
        // image URI. A cancelled pick does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                try {
                    Uri imgUri = data.getData();
                    String path = _helperImage.getRealPathFromURI(this, imgUri);
                    // compressImage leaves its output in _helperImage.imageFile. The next line
                    // copies it into the field before uploading, so these two steps must stay in
                    // this order.
                    _helperImage.compressImage(getApplicationContext(), path, "gallery");
                    file = _helperImage.imageFile;
                    uploadImage(file);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2 && file != null && file.exists()) {
            try {
                bitmap = _helperImage.compressImage(getApplicationContext(), imageUri.getPath(), "camera");
                file = _helperImage.imageFile;
                uploadImage(file);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the chosen proof as a multipart image for this order. On success it records the
     * server's file name for the viewer. If no file is given, it only shows a toast asking for an
     * image.
     */
    private void uploadImage(File file) {
        if (file != null) {
            AndroidNetworking.upload(_global_function.API_URL + "deposit/upload_bukti_order_qris/")
                    .addMultipartParameter("client_id", session.get("ID"))
                    .addMultipartParameter("order_id",order_id)
                    .addMultipartFile("image", file)
                    .setPriority(Priority.HIGH)
                    .build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                             // show() is called on every progress tick. If the dialog is already
                             // showing, these calls have no further effect.
                             pDialog.show();
                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getString("status").equals("true")) {
                                    // This deletes the local compressed copy through the field,
                                    // which is the same file that onActivityResult passed in as
                                    // the argument.
                                    QrisOrder.this.file.delete();
                                    pDialog.dismiss();
                                    Toast.makeText(QrisOrder.this, "Bukti transfer berhasil dikirim", Toast.LENGTH_SHORT).show();
                                    buktiTransferQRIS.setVisibility(View.VISIBLE);
                                    // The name is stored right away so a tap on the proof view
                                    // opens the image just uploaded without reloading the order.
                                    bukti_transfer = response.getString("bukti_transfer");

                                } else {
                                    pDialog.dismiss();
                                    Toast.makeText(QrisOrder.this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e("Error",anError.toString());
                            pDialog.dismiss();
                            Toast.makeText(QrisOrder.this, "Bukti transfer gagal diupload", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Toast.makeText(this, "Silahkan pilih gambar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the uploaded proof full screen from UPLOAD_PATH + deposit_image_path + bukti_transfer. It
     * does nothing while no proof name is known.
     */
    public void showImageOnDialog() {
        if(bukti_transfer == null){
            return;
        }

        if (isActivityAlive())
        {
            if(bukti_transfer == null){
                return;
            }

            // The image URL is the stored UPLOAD_PATH, then the deposit_image_path string
            // resource, then the proof name.
            String url = _sessionManager.getValue(this, "UPLOAD_PATH") + getString(R.string.deposit_image_path) + bukti_transfer;
            final Dialog dialog = new Dialog(QrisOrder.this, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.dialog_full_image);
            PhotoView photoView = dialog.findViewById(R.id.full_image);
            // Zoom is turned off, so the photo is shown at its fitted size.
            photoView.setZoomable(false);
            ImageButton close_dialog = dialog.findViewById(R.id.close_image_dialog);
            Glide.with(this).load(url).into(photoView);


            close_dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // The window's own attributes are copied after show(). Only the width and height are
            // then replaced, making the dialog full width with a height that wraps its content.
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();


            if(window != null){
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
            }

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }


    /**
     * Saves the on-screen QR bitmap as a new PNG in the external image collection. The file is
     * named after the current time in milliseconds, for example 1700000000000.png. The write runs
     * synchronously, and a five-second countdown then reports the result.
     */
    private void saveImage() {

        ContentResolver resolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".png");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        // check sdk version
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH is an Android 10 column, so the Pictures folder is named only there.
            // Older versions insert into the same collection without it.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        // insert can return null. In that case requireNonNull below throws a NullPointerException,
        // which the IOException handler does not catch.
        Uri finalImageUri = resolver.insert(imageUri, contentValues);

        pDialog.show();

        // report the save result once the progress dialog has been shown for 5 seconds
        new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();

                // The write below finishes on the main thread before this countdown can end, so
                // the flag already reflects this save. Once a save has set it to 1, nothing in
                // this activity sets it back to 0.
                if (downloadQRISStatus == 1) {
                    Toast.makeText(QrisOrder.this, "QRIS berhasil tersimpan", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(QrisOrder.this, "QRIS gagal tersimpan", Toast.LENGTH_LONG).show();
                }
            }
        }.start();

        try {
            // The cast expects the BitmapDrawable that setImageBitmap installed in after_deposit.
            Bitmap bitmap = ((BitmapDrawable) img_qris.getDrawable()).getBitmap();

            try (OutputStream outputStream = resolver.openOutputStream(Objects.requireNonNull(finalImageUri))) {
                // PNG is lossless, so the quality value of 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                Objects.requireNonNull(outputStream);
                downloadQRISStatus = 1;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cancelling and purging the Timer stops later ticks, and repeated calls do nothing more. A
     * poll already posted to mTimerHandler still runs once.
     */
    private void stopTimer() {
        if (mTimer1 != null) {
            mTimer1.cancel();
            mTimer1.purge();
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each call creates a new one.
     */
    private void startTimer() {
        mTimer1 = new Timer();
        mTt1 = new TimerTask() {
            @Override
            public void run() {
                mTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cek_qris_paid();
                    }
                });
            }
        };
        // The first poll runs after 3000 ms, then one every 5000 ms, for example at 3 s, 8 s and
        // 13 s, until stopTimer cancels it.
        mTimer1.schedule(mTt1, 3000, 5000);
    }

}
