package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;

/**
 * 协议/隐私页：shows the page at the "url" extra (Constants.XY / Constants.YS) in a WebView, with the
 * page title in the toolbar. Needs no login.
 */
public class ActionUrlActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView title_tv;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_url);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        title_tv = findViewById(R.id.title_tv);

        webView = findViewById(R.id.webView);
        // Links open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                title_tv.setText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    //返回键
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
