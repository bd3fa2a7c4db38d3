/*
 * Shows the app name and the installed version read from the PackageManager, and the toolbar's
 * home arrow closes the screen.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;

/**
 * 关于我们：the app's name and version.
 */
public class AboutActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView app_name_tv, version_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The actionbar cannot be null here because the toolbar was just installed. Its label is
        // hidden so the layout's own views carry the text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        app_name_tv = findViewById(R.id.app_name_tv);
        version_tv = findViewById(R.id.version_tv);
        app_name_tv.setText(getString(R.string.app_name));
        String versionName = "";
        try {
            // If the lookup throws, versionName stays "" and the label reads "版本号：V".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // PackageInfo.versionName is null when the manifest declares no version, so null is shown
        // as an empty suffix.
        version_tv.setText("版本号：V" + (versionName == null ? "" : versionName));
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
