/*
 * Collects an identity number, name, address and identity-card photo, sends them as one multipart
 * registration request, and on success opens the care chat for the returned registration. The
 * target centre's id and name arrive as Intent extras. The Firebase messaging token is fetched
 * asynchronously in get_token and sent along with the client's session data. show_dialog_img
 * checks storage permission and launches the gallery (request code 1) or the camera (request code
 * 2); onActivityResult compresses the result into file. btnDaftar then calls uploadRegister, which
 * checks the fields and the file before sending.
 */
package id.miroto.client.draivcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.firebase.client.Firebase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._helperImage;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client._storageReadPermission;
import id.miroto.client._storageReadWritePermission;
import id.miroto.client.chat.Draivcare_Chat;
import id.miroto.client.library._pDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MirotoCareRegister extends _runtimePermission {

    private _sessionManager sessionManager;
    private _pDialog pDialog;

    private HashMap<String,String> session;

    /**
     * Compressed image to upload; it is set only in onActivityResult, from _helperImage.imageFile.
     */
    File file;
    /**
     * Target file for the camera, kept in a field because onActivityResult checks that it exists
     * after the camera returns.
     */
    private File cameraFile;

    private TextView textlogin;
    private EditText txtNIK,txtNama,txtAlamat;
    private Button btnUpload,btnDaftar;

    /**
     * Holds the bitmap returned by compressImage, for camera photos only; a gallery pick leaves it
     * unchanged.
     */
    private Bitmap bitmap;
    private Uri imageUri;

    /**
     * deviceToken stays null until the success callback in get_token runs, and it is sent as it
     * stands in the upload.
     */
    private String PUSKESMASID,NAMAPUSKESMAS,deviceToken;
    private TextView txtCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draivcare_register);

        //Session
        sessionManager = new _sessionManager(MirotoCareRegister.this);
        session = sessionManager.getSession();

        //dialog
        pDialog = new _pDialog(this,"Mohon tunggu...");
        Firebase.setAndroidContext(this);

        get_token();

        Intent go = getIntent();
        // Both extras are read once. PUSKESMASID goes into the upload, and NAMAPUSKESMAS goes into
        // both the caption and the upload.
        PUSKESMASID = go.getStringExtra("PUSKESMASID");
        NAMAPUSKESMAS = go.getStringExtra("NAMAPUSKESMAS");

        //caption
        txtCaption = (TextView)findViewById(R.id.txtCaption);

        //input
        txtNIK = (EditText)findViewById(R.id.txtNIK);
        txtNama = (EditText)findViewById(R.id.txtNama);
        txtAlamat = (EditText)findViewById(R.id.txtAlamat);
        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnDaftar = (Button) findViewById(R.id.btnDaftar);

        //set caption
        String captionText = txtCaption.getText() + " " + NAMAPUSKESMAS;
        // The centre name is appended to the layout's caption text; by Java string concatenation,
        // a missing extra appends the word null.
        txtCaption.setText(captionText);

        textlogin = (TextView)findViewById(R.id.textlogin);
        textlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the list screen, this screen stays on the back stack when
                // MirotoCare_IbuHamil opens.
                Intent go = new Intent(getApplicationContext(), MirotoCare_IbuHamil.class);
                startActivity(go);
            }
        });

        //btn back
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        //btn upload
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_dialog_img();
            }
        });

        //btn daftar
        btnDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // file stays null until a photo is picked or taken. A null
                // file stops the upload.
                uploadRegister(file);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The token fetch is asynchronous and only success is handled, so a failure leaves deviceToken
     * null.
     */
    private void get_token(){
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                deviceToken = s;
                Log.e("Device Token", "Device token received");
            }
        });
    }

    //Upload Image
    private void uploadRegister(File file){
        // Each text field needs at least one character, and whitespace counts, so a single space
        // passes. An empty field only shows a toast and never opens the progress dialog.
        if(txtNIK.getText().toString().length() >= 1 && txtNama.getText().toString().length() >= 1 && txtAlamat.getText().toString().length() >= 1){
            pDialog.setCancelable(false);
            pDialog.show();

            // The session is re-read right before sending, so phone, name, id and coordinates are
            // the latest stored values.
            session = sessionManager.getSession();
            if(file != null) {
                // The image goes under the part name image, alongside the form fields taken from
                // the inputs, the intent extras, the token and the session.
                AndroidNetworking.upload(_global_function.API_CARE_URL + "bidan/json_register/")
                        .addMultipartFile("image", file)
                        .addMultipartParameter("nik", txtNIK.getText().toString())
                        .addMultipartParameter("nama_ktp", txtNama.getText().toString())
                        .addMultipartParameter("alamat", txtAlamat.getText().toString())
                        .addMultipartParameter("no_hp", session.get("PHONENUMBER"))
                        .addMultipartParameter("id_puskesmas", PUSKESMASID)
                        .addMultipartParameter("nama_puskesmas", NAMAPUSKESMAS)
                        .addMultipartParameter("token", deviceToken)
                        .addMultipartParameter("nama", session.get("FULLNAME"))
                        .addMultipartParameter("client_id", session.get("ID"))
                        .addMultipartParameter("latitude", session.get("LATITUDE"))
                        .addMultipartParameter("longitude", session.get("LONGITUDE"))
                        .setPriority(Priority.HIGH)
                        .build()
                        .setUploadProgressListener(new UploadProgressListener() {
                            @Override
                            public void onProgress(long bytesUploaded, long totalBytes) {

                            }
                        }).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // Only the exact string "true" counts as success; any other status
                            // shows the failure toast. A missing key throws JSONException, which
                            // shows the same toast.
                            if(response.getString("status").equals("true")) {
                                String KODEREG = response.getString("kode_reg");
                                // The id and name from the response hide the intent values; they
                                // are what the session and the chat receive.
                                String PUSKESMASID = response.getString("id_puskesmas");
                                String NAMA_PUSKESMAS = response.getString("nama_puskesmas");

                                // A message is shown only when it is longer than one character, so
                                // an empty or one-letter message is skipped.
                                if(response.getString("message").length() > 1){
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                }

                                // The registration code, centre id and centre name are stored
                                // through createDraivcareSession before the chat opens. The chat
                                // gets the centre id as both PUSKESMASID and TOMOBILE.
                                sessionManager.createDraivcareSession(KODEREG,PUSKESMASID,NAMA_PUSKESMAS);
                                session = sessionManager.getSession();
                                //Start Draivcare Chat
                                Intent go = new Intent(MirotoCareRegister.this, Draivcare_Chat.class);
                                go.putExtra("ORDERID", KODEREG);
                                go.putExtra("PUSKESMASID", PUSKESMASID);
                                go.putExtra("TONAME",NAMA_PUSKESMAS);
                                go.putExtra("TOMOBILE", PUSKESMASID);
                                go.putExtra("TOPHONENUMBER","-");
                                go.putExtra("TODEVICE_TOKEN","-");
                                startActivity(go);
                                // finish takes the form off the back stack, so going back from the
                                // chat does not return to it.
                                finish();
                            }else{
                                pDialog.dismiss();
                                Toast.makeText(MirotoCareRegister.this, "Registrasi gagal terkirim", Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException je){
                            je.printStackTrace();
                            Toast.makeText(MirotoCareRegister.this, "Registrasi gagal terkirim", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        Log.e("Error",error.toString());
                        pDialog.dismiss();
                        Toast.makeText(MirotoCareRegister.this, "Registrasi gagal terkirim", Toast.LENGTH_LONG).show();
                    }
                });
            }else{
                // The progress dialog was shown before the file check, so it has to be dismissed
                // here as well.
                pDialog.dismiss();
                Toast.makeText(this, "Silahkan pilih foto KTP", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, "Silahkan lengkapi data terlebih dahulu", Toast.LENGTH_LONG).show();
        }
    }


    //Service Photo
    private void show_dialog_img(){
        // From API 29 (Q) only read access is checked; older versions check read and write through
        // the other helper.
        boolean SDK_GREATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean permission = (!SDK_GREATER) ? _storageReadWritePermission.permission(MirotoCareRegister.this) : _storageReadPermission.permission(MirotoCareRegister.this);

        if(permission){
            AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
            pictureDialog.setTitle("Pilih gambar dari");

            String[] pictureDialogItems = {
                    "Gallery",
                    "Camera" };

            // Item index follows array order, so 0 is gallery and 1 is camera; request codes 1 and
            // 2 are matched in onActivityResult.
            pictureDialog.setItems(pictureDialogItems,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Intent toGallery = new Intent();
                                    toGallery.setType("image/*");
                                    toGallery.setAction(Intent.ACTION_PICK);
                                    startActivityForResult(Intent.createChooser(toGallery, "Select Picture"), 1);
                                    break;
                                case 1:

                                    // The camera target path is the helper's directory, then "/",
                                    // then a generated file name.
                                    String filename = "/"+_helperImage.getFilename();
                                    String filepath = _helperImage.getUriFile(getApplicationContext());
                                    filepath += filename;

                                    cameraFile = new File(filepath);
                                    imageUri = Uri.fromFile(cameraFile);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cameraFile);
                                    }


                                    Intent toCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // EXTRA_OUTPUT makes the camera write the full image to
                                    // cameraFile instead of returning a thumbnail in the result
                                    // data.
                                    toCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    startActivityForResult(toCamera, 2);
                                    break;
                            }
                        }
                    });
            pictureDialog.show();
        }else{
            open_permission_settings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result needs a content URI in its data, which is resolved to a file path
        // before compression.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                String path = _helperImage.getRealPathFromURI(MirotoCareRegister.this, data.getData());
                // compressImage must run before imageFile is read, because file takes whatever the
                // helper last stored there.
                _helperImage.compressImage(getApplicationContext(),path,"gallery");
                file = _helperImage.imageFile;
                //check text
                checkText();
            } catch (IOException e) {
                // On IOException, file keeps its previous value and no check mark is shown.
                e.printStackTrace();
            }
        }else if(requestCode == 2 && resultCode == RESULT_OK && cameraFile != null && cameraFile.exists()){
            try {
                bitmap = _helperImage.compressImage(getApplicationContext(),cameraFile.getAbsolutePath(),"camera");
                file = _helperImage.imageFile;

                //check text
                checkText();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkText(){
        // setCompoundDrawables uses the drawable's own bounds, so they are set first to 60 by 60
        // pixels; a drawable without bounds would draw at zero size.
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.check_text);
        img.setBounds(0, 0, 60, 60);
        btnUpload.setCompoundDrawables(null, null, img, null);
        Toast.makeText(this, "Foto/Gambar KTP berhasil di pilih", Toast.LENGTH_SHORT).show();
    }

    private void open_permission_settings(){
        // Shown when the storage check fails. Yes opens this app's details page in system
        // settings, and No only closes the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View sheetview = inflater.inflate(R.layout.template_confirm, null);

        Button btn_ya = sheetview.findViewById(R.id.btnYa);
        Button btn_tidak = sheetview.findViewById(R.id.btnTidak);
        TextView txt_content = sheetview.findViewById(R.id.txt_content);

        txt_content.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");

        btn_ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI scheme points the settings screen at this app's own details
                // page.
                i.setData(Uri.parse("package:" + getPackageName()));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The settings screen runs in its own task, is kept out of history and hidden from
                // recents. Nothing here re-checks the permission on return.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                alertDialog.dismiss();
            }
        });

        btn_tidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(sheetview);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

}
