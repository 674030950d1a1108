/*
 * Shows a feedback form where the user picks a category, writes a message and may attach a gallery
 * image, then uploads it with the session user's id and name. On start the form is hidden behind a
 * shimmer placeholder while a category list is fetched; a network failure closes the screen
 * instead. Storage permission is requested at creation and recorded in a flag that gates the image
 * picker. A picked image is compressed through _helperImage and kept as a File until submission.
 * save() validates the input, shows a blocking progress dialog and posts a multipart request whose
 * "status" field decides success.
 */
package id.miroto.client.masukan_saran;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._helperImage;
import id.miroto.client._runtimePermission;
import id.miroto.client._sessionManager;
import id.miroto.client.library._pDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasukanSaran extends _runtimePermission{

    private _sessionManager sessionManager;
    /**
     * Read once in onCreate; save() takes the "ID" and "FULLNAME" entries from it for the upload.
     */
    HashMap<String, String> session;

    Button btnUploadGambar;
    EditText txtSaran;
    Spinner txtKategori;

    private Bitmap bitmap;
    /**
     * Set only by onPermissionGranted; chooseFile() does nothing while it is false.
     */
    private boolean permissionGranted = false;

    public Uri imageUri;
    _pDialog pDialog;
    /**
     * Stays null until onActivityResult processes a picked image; save() sends whatever it holds
     * as the "image" part.
     */
    private File file = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.masukan_saran);

        AndroidNetworking.initialize(getApplicationContext());

        //Session
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        btnUploadGambar = findViewById(R.id.btnUploadGambar);
        txtSaran = findViewById(R.id.txtSaran);
        txtKategori = findViewById(R.id.txtKategori);

        // The form stays hidden and the shimmer shows until the category request answers, so no
        // one can submit before the spinner has entries.
        btnUploadGambar.setVisibility(View.GONE);
        txtSaran.setVisibility(View.GONE);
        txtKategori.setVisibility(View.GONE);
        findViewById(R.id.shimmerText).setVisibility(View.VISIBLE);

        // Index 0 is a placeholder that save() rejects. The list is final because the callback
        // captures it, and the same object is handed to the adapter below, so names added in
        // onResponse land in the spinner's data.
        final ArrayList<String> kategori = new ArrayList<>();
        kategori.add("Pilih Kategori");

        AndroidNetworking.post(_global_function.API_URL + "produk_kategori/json_list/")
                .setPriority(Priority.MEDIUM).build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            //Populate kategori
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                // Each array element must carry a "nama" key. A JSONException
                                // stops the loop: names added so far are kept, "Lain-lain" is not
                                // appended, and the form is still revealed below.
                                kategori.add(object.getString("nama"));
                            }

                            kategori.add("Lain-lain");
                        }catch (JSONException e){
                            e.printStackTrace();
                            Log.e("Query Exception", e.toString());
                        }

                        // Runs on both a clean parse and a parse failure, so the form appears
                        // either way once any response arrives.
                        btnUploadGambar.setVisibility(View.VISIBLE);
                        txtSaran.setVisibility(View.VISIBLE);
                        findViewById(R.id.txtKategori).setVisibility(View.VISIBLE);
                        findViewById(R.id.shimmerText).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(getApplicationContext(), getText(R.string.offline_message),
                                Toast.LENGTH_SHORT).show();
                        // Without categories the form cannot be filled, so the screen is closed
                        // rather than left behind the shimmer.
                        finish();
                    }
                });

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_center_item,kategori);
        txtKategori.setAdapter(spinnerAdapter);
        txtKategori.setGravity(Gravity.CENTER);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUploadGambar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();
            }
        });

        findViewById(R.id.btnKirim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a message of only spaces reaches save() as an empty
                // string and fails its length check.
                save(txtKategori.getSelectedItem().toString().trim(), txtSaran.getText().toString().trim());
            }
        });

        // Reset before asking, so the picker stays locked until the superclass reports a grant
        // through onPermissionGranted.
        permissionGranted = false;
        requestAppPermission();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        permissionGranted = true;
    }

    private void open_permission_settings(){

        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);
        Button btnYa = (Button) dialogView.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialogView.findViewById(R.id.btnTidak);
        TextView txtContent = dialogView.findViewById(R.id.txt_content);

        txtContent.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                mDialog.dismiss();
            }
        });

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.setView(dialogView);
        mDialog.setCancelable(true);
        mDialog.show();
    }

    private void chooseFile(){

        // Without a grant the button click is silently ignored; no prompt is shown here.
        if (permissionGranted){

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_PICK);
            // Request code 1 is the value onActivityResult checks to recognise this pick.
            startActivityForResult(Intent.createChooser(i, "Select Picture"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            // When an Image is picked
            if (requestCode == 1 && resultCode == RESULT_OK && null != data && data.getData() != null) {

                String imagePath = _helperImage.getRealPathFromURI(MasukanSaran.this, data.getData());
                bitmap = _helperImage.compressImage(getApplicationContext(), imagePath, "gallery");
                // Read right after compressImage, so it takes whatever that static field holds
                // once the call returns.
                file = _helperImage.imageFile;

                //Ganti caption tombol
                btnUploadGambar.setText("Tambahkan Gambar \u221A");

            }
        }catch (IOException e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Gagal memuat gambar", Toast.LENGTH_SHORT).show();
        }
    }

    private void save(String kategori, String saran){

        // For example, "Pilih Kategori" with any text is rejected, as is a real category with an
        // empty message; both show the incomplete-form toast and send nothing.
        if (!kategori.matches("Pilih Kategori") && saran.length() > 0){

            // Non-cancelable so the user cannot resubmit while the upload runs; every callback
            // branch below dismisses it.
            pDialog = new _pDialog(MasukanSaran.this, "Mohon Tunggu...");
            pDialog.setCancelable(false);
            pDialog.show();

            String idPengguna, namaPengguna;
            idPengguna = session.get("ID");
            namaPengguna = session.get("FULLNAME");

            AndroidNetworking.upload(_global_function.API_URL + "masukan_saran/json_add/")
                    .addMultipartFile("image", file)
                    .addMultipartParameter("user_client_id", idPengguna)
                    .addMultipartParameter("nama_pengguna", namaPengguna)
                    .addMultipartParameter("kategori", kategori)
                    .addMultipartParameter("saran", saran)
                    .setPriority(Priority.HIGH)
                    .build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {

                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {

                                // Compared as text, so only a "status" that reads exactly "true"
                                // counts as success; anything else keeps the screen open with the
                                // form intact.
                                if (response.getString("status").equals("true")){

                                    Toast.makeText(getApplicationContext(), "Terima kasih atas feedback anda", Toast.LENGTH_LONG).show();
                                    // The screen is closed before the dialog is dismissed on the
                                    // next line.
                                    finish();
                                }else {

                                    Toast.makeText(getApplicationContext(), "Gagal terkirim", Toast.LENGTH_LONG).show();
                                }

                                pDialog.dismiss();

                            }catch (JSONException e){

                                // A reply without "status" only dismisses the dialog; no message
                                // is shown to the user.
                                pDialog.dismiss();
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(ANError anError) {

                            Toast.makeText(getApplicationContext(), getString(R.string.offline_message), Toast.LENGTH_LONG).show();
                            // The form keeps its contents, so the user can press send again.
                            pDialog.dismiss();
                        }
                    });

        }else {
            Toast.makeText(getApplicationContext(), "Form belum lengkap", Toast.LENGTH_SHORT).show();
        }
    }
}
