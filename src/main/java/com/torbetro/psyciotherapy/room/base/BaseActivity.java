/*
 * Applies the app-wide custom screen density before setting the shared base layout, and subclasses
 * that call setContentView replace that layout. It reads the stored token, nickname and avatar
 * from SPUtils. It shows or hides a single loading dialog held in progressDialog.
 */
package com.torbetro.psyciotherapy.room.base;

import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torbetro.psyciotherapy.room.MainApp;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.utils.CustomDensityUtil;
import com.torbetro.psyciotherapy.room.utils.SPUtils;
import com.torbetro.psyciotherapy.room.utils.toast.DialogFactory;

public class BaseActivity  extends AppCompatActivity{

    protected AlertDialog progressDialog; // 加载progressDialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全局设置屏幕密度
        CustomDensityUtil.setCustomDensity(this, MainApp.getInstance());
        setContentView(R.layout.activity_base);

    }
    public String getToken(){
           // Returns "" when no token is stored, so callers test for emptiness rather than null.
           return (String) SPUtils.get(this,"token","");
    }

    public String getNikeName(){
        return (String) SPUtils.get(this,"nickName","");
    }

    public String getAvatar(){
        return (String) SPUtils.get(this,"imgUrl","");
    }

    /**
     * 展示加载进度条
     */
    public void showProgressDialog(String title, String tip, boolean cancelable) {
        // Dismisses a dialog that is still showing before the field is replaced, so only the
        // newest dialog is tracked.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new DialogFactory.LoadingDialogBuilder(this).message("正在加载")
                .imageResId(R.drawable.jiazai).hasAnimation(true).build().create();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        // If show fails, the exception is only logged and the dialog stays assigned to
        // progressDialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 取消加载进度条
     */
    public void dismissProgressDialog() {
        // Does nothing if no dialog has been created, so it can be called before any call to
        // showProgressDialog.
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
