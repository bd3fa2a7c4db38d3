/*
 * Checks and requests the camera and image-reading permissions for the activity given at
 * construction. camearPermissions asks for the missing ones under request code 100. The activity
 * must pass its onRequestPermissionsResult arguments on to permissionsResult, which shows a toast
 * when any permission was refused.
 */
package com.torbetro.psyciotherapy.room.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera and picture-storage permissions for the image picker.
 */
public class PermissionsUtil {

    private static final int REQUEST_CAMERA = 100;

    private final Activity activity;

    public PermissionsUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * The storage permission depends on the API level. From Android 13 (TIRAMISU) it is
     * READ_MEDIA_IMAGES; below that READ_EXTERNAL_STORAGE, plus WRITE_EXTERNAL_STORAGE up to
     * Android 9 (P). Example: API 30 asks for CAMERA and READ_EXTERNAL_STORAGE.
     */
    private static String[] camearPermissionList() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * True when camera and storage are granted; otherwise asks for the missing ones and returns
     * false (the user taps again after granting).
     */
    public boolean camearPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : camearPermissionList()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CAMERA);
        return false;
    }

    /**
     * Other request codes are ignored. An empty grantResults, as when the request is cancelled,
     * shows no toast.
     */
    public void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showLong(activity, "请在设置中开启相机和存储权限");
                return;
            }
        }
    }
}
