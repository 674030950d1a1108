package id.miroto.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import id.miroto.client.pulsa.riwayat.RiwayatPulsa;

/**
 * Shows a web page of the backend or of a partner in a WebView, under the title given as extra
 * "title". Extra "url" is the page; extra "id" (the user id, or an article id) is added to it as
 * query parameter "id" when the url has none ("-" means no user and is not added). Back goes back
 * in the WebView first. With extra "tohistory"="1" (the FCM push about a credit purchase),
 * leaving the credit shop page opens the credit history (pulsa.riwayat.RiwayatPulsa).
 */
public class WebViewSite extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressWebView;
    private String title, url, id, tohistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_site);

        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        id = getIntent().getStringExtra("id");
        tohistory = getIntent().getStringExtra("tohistory");

        TextView webTitle = (TextView) findViewById(R.id.webTitle);
        webTitle.setText(title != null ? title : "");
        progressWebView = (ProgressBar) findViewById(R.id.progressWebView);
        webView = (WebView) findViewById(R.id.webView);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    close();
                }
            }
        });

        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), "Halaman tidak ditemukan", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri uri = Uri.parse(link);
                String scheme = uri.getScheme();
                // Web links stay in the page; tel:, mailto:, whatsapp:, intent: etc. open their app.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Aplikasi untuk membuka tautan ini tidak tersedia", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                super.onPageStarted(view, link, favicon);
                progressWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                progressWebView.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressWebView.setProgress(newProgress);
                if (newProgress >= 100) progressWebView.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(pageUrl(url, id));
    }

    /** url with "id" added as query parameter when it has none. */
    private static String pageUrl(String url, String id) {
        Uri uri = Uri.parse(url.trim());
        if (id == null || id.trim().isEmpty() || id.equals("-") || uri.isOpaque() || uri.getQueryParameter("id") != null) {
            return uri.toString();
        }
        return uri.buildUpon().appendQueryParameter("id", id).build().toString();
    }

    private void close() {
        if ("1".equals(tohistory) && url != null && url.contains("pulsa")) {
            Intent intent = new Intent(getApplicationContext(), RiwayatPulsa.class);
            startActivity(intent);
        }
        finish();
    }
}
