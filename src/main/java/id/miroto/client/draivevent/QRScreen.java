/*
 * Full-screen QR view. The "str_url" extra, a path, is appended to TICKET_HOST and loaded into
 * imgQR with Glide, and the save button hands the same address to
 * ImageDownloader.downloadToGallery. shareImage and DownloadImageTask form a separate share path.
 * The task copies an image URL into a temp file in the cache directory off the main thread, then
 * onPostExecute passes the file to shareImage, which exposes it through FileProvider and opens a
 * send chooser.
 */
package id.miroto.client.draivevent;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import id.miroto.client.ImageDownloader;
import id.miroto.client.R;
import id.miroto.client._global_function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QRScreen extends AppCompatActivity {

    ImageView imgQR;
    LinearLayout llBack;
    Button btnDownload;
    /**
     * Must equal the authority of a FileProvider declared in the manifest, and that provider's
     * paths must cover the cache directory, or getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "id.miroto.client.fileprovider";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscreen);

        imgQR = findViewById(R.id.img_qr);
        llBack = findViewById(R.id.btnBack);
        btnDownload = findViewById(R.id.btn_save);

        Intent i = getIntent();
        String url = i.getStringExtra("str_url");

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Glide.with(QRScreen.this)
                .load(_global_function.TICKET_HOST+url)
                .centerCrop()
                .into(imgQR);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDownloader.downloadToGallery(QRScreen.this,_global_function.TICKET_HOST +
                        url,"draivevent");
                Toast.makeText(QRScreen.this,"QR successfully saved",Toast.LENGTH_LONG).show();

            }
        });

    }

    private void shareImage(File imageFile) {
        if (imageFile != null) {
            // A content URI is needed because the receiving app cannot read this app's cache
            // directory directly; FLAG_GRANT_READ_URI_PERMISSION gives it temporary read access.
            Uri imageUri = FileProvider.getUriForFile(this, AUTHORITY, imageFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }
    private class DownloadImageTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... params) {
            // Takes only the first URL passed to execute.
            String imageUrl = params[0];

            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // Buat file sementara untuk menyimpan gambar
                File tempFile = File.createTempFile("share_image", ".jpg", getCacheDir());

                // Buka aliran output file
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(tempFile);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }

                // Tutup aliran
                output.close();
                input.close();

                return tempFile;

            } catch (IOException e) {
                // Any IOException, including a malformed URL or a connection or file failure,
                // falls through to return null, which onPostExecute reports with a toast.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(File image) {
            // Runs on the main thread, so it can show a toast or start the chooser directly.
            if (image != null) {
                // Gambar telah diunduh, siap untuk dibagikan
                shareImage(image);
            } else {
                // Terdapat masalah dalam mengunduh gambar
                Toast.makeText(QRScreen.this, "Failed to download image", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
