/*
 * Shows either a web page or an HTML fragment, depending on the "webUrl" extra. onCreate reads the
 * extra, binds the views, applies the WebView settings and enables cookies, then loads the
 * content. A value starting with "http" is loaded as a URL, and anything else is wrapped in a
 * padded style header and loaded as markup. Page progress travels from the chrome client through a
 * Handler message to the progress bar, which hides at 100. JavaScript alerts appear as toasts.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;

public class PubilcWebViewActivity extends BaseActivity {
    private ProgressBar mPbWebUrl;
    private WebView mWebview;
    private Toolbar mToolbar;
    private String webUrl;
    private TextView title_tv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pubilc_web_view);
            // A missing extra becomes "", which does not start with "http", so an empty padded
            // page is loaded.
            webUrl = getIntent().getStringExtra("webUrl") != null ? getIntent().getStringExtra("webUrl") :"";
        // initViews must run first, because initWebViewSettings and the cookie calls below use
        // mWebview, which it assigns.
        initViews();
        initWebViewSettings();
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // This setting is per WebView and exists only from API 21.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
        }
        // "https" also passes this prefix check. A fragment such as "<p>text</p>" goes to the
        // first branch and gets 24px side padding and 30px top padding.
        if (!webUrl.startsWith("http")) {
            mWebview.loadDataWithBaseURL(null, "<html><head>" +
                    "<style type=\"text/css\">" +
                    "body{padding-left: 24px;padding-right: 24px;padding-top: 30px;}"
                    +
                    "</style></head>" +
                    webUrl, "text/html", "utf-8", null);
        } else {
            mWebview.loadUrl(webUrl);
        }
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Progress from 0 to 100 travels in arg1 to the handler, which updates the bar.
                Message msg = new Message();
                msg.arg1 = newProgress;
                handler.sendMessage(msg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true suppresses the WebView's own dialog. A non-empty message is shown
                // as a toast, and every alert is answered with cancel.
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                result.cancel();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
    }

    /**
     * The toolbar title is turned off, so the fixed "详情" text in title_tv acts as the heading.
     */
    private void initViews() {
        title_tv = findViewById(R.id.title_tv);
        title_tv.setText("详情");

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mPbWebUrl = findViewById(R.id.pb_web_url);
        // This matches the 0 to 100 range that onProgressChanged reports.
        mPbWebUrl.setMax(100);

        mWebview = findViewById(R.id.webView);
    }

    private void initWebViewSettings() {
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setDomStorageEnabled(true);//设置适应Html5
        webSettings.setDatabaseEnabled(true);
        // The cache is never used, so every load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);//设置可以支持缩放
        webSettings.setBuiltInZoomControls(true);//设置出现缩放工具
        webSettings.setUseWideViewPort(true);//扩大比例的缩放
        webSettings.setLoadWithOverviewMode(true);
        //解决混合内容问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so handleMessage may touch the progress bar.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            mPbWebUrl.setProgress(msg.arg1);
            // Only exactly 100 hides the bar. For example, 80 shows the bar at 80% and makes it
            // visible again if a new load had hidden it.
            if (msg.arg1 == 100) {
                mPbWebUrl.setVisibility(View.GONE);
            } else {
                mPbWebUrl.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, and it closes the page.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
