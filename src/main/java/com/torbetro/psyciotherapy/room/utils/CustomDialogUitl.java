package com.torbetro.psyciotherapy.room.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torbetro.psyciotherapy.room.R;

/**
 * Dialog with either the built-in confirm layout (message, left = cancel, right = confirm) or a
 * layout the caller gives, whose views the caller finds with findViewById right after creation.
 */
public class CustomDialogUitl extends Dialog {

    private TextView messageTv;
    private TextView leftTv;
    private TextView rightTv;

    /**
     * 确认对话框
     */
    public CustomDialogUitl(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        messageTv = findViewById(R.id.dialog_confirm_message);
        leftTv = findViewById(R.id.dialog_confirm_left);
        rightTv = findViewById(R.id.dialog_confirm_right);
    }

    /**
     * 自定义布局对话框
     */
    public CustomDialogUitl(Context context, int layoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
    }

    /**
     * 消息居中显示
     */
    public void setCenterMessShow() {
        messageTv.setGravity(Gravity.CENTER);
    }

    public void setMessage(String message) {
        messageTv.setText(message);
    }

    public void setLeftClick(View.OnClickListener listener) {
        leftTv.setOnClickListener(listener);
    }

    public void setRightClick(View.OnClickListener listener) {
        rightTv.setOnClickListener(listener);
    }
}
