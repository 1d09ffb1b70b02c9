/*
 * Shows a web page inside the titled activity. start() puts the URL and a type into the intent
 * extras. onCreate sets up the title bar, then the WebView, and finally loads the URL from the
 * extras. WebChromeClient callbacks feed the page title into the title bar and load progress into
 * the progress bar. Every link is loaded through loadUrl in the same WebView, and a download is
 * handed to any app that handles ACTION_VIEW for its URL. The "type" extra is written by start()
 * but not read here.
 */
package com.tormelio.video.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tormelio.video.R;

public class WebActivity extends BaseActivity {

    private ProgressBar progressBar;
    private WebView webView;

    /**
     * The extra keys here must match the getStringExtra key in initWebView. "type" is stored for
     * readers outside this class.
     */
    public static void start(Context context, String url, int type) {
        Bundle bundle = new Bundle();
        bundle.putString("WebActivity_KEY_URL", url);
        bundle.putInt("type", type);
        context.startActivity(new Intent(context, WebActivity.class).putExtras(bundle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initViews();
        initWebView();
    }

    private void initViews() {
        initTitleBar();
        showStartImg();
        // The end slot shows the delete image, and onEndClick closes the activity from it.
        setEndImage(R.drawable.ic_delete);
        progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
        webView = (WebView) findViewById(R.id.web_webView);
    }

    @Override
    protected void onEndClick() {
        super.onEndClick();
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Every page load skips the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Replaces the URL that initWebView put in the title once the page reports its own
                // title.
                setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every progress report and hidden again at 100. A new
                // navigation therefore shows it from its first report.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadUrl(url);
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Exceptions such as ActivityNotFoundException, thrown when no app handles the
                // URI, are printed and the download is dropped.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With a null or empty extra nothing loads, and the title keeps whatever the layout had.
        String url = getIntent().getStringExtra("WebActivity_KEY_URL");
        if (!TextUtils.isEmpty(url)) {
            setTitle(url);
            loadUrl(url);
        }
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
