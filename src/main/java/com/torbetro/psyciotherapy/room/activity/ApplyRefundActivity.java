/*
 * Shows the store, service and payable amount of one order from intent extras, and lets the user
 * request a refund for it. The apply button starts disabled, and each of the five reason
 * checkboxes calls setButtonStatus, which enables the button while at least one box is ticked. A
 * click on apply runs orderRefund, which sends only the order id. When the reply carries code 200,
 * the activity shows a success toast, posts EventCenter.RefreshOrder on EventBus and finishes. Any
 * other code shows the server's message instead.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 申请退款
 */

public class ApplyRefundActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView shop_title;
    private TextView servce_name;
    private TextView time;
    private TextView money;
    private TextView affirm_money;
    private CheckBox check1;
    private CheckBox check2;
    private CheckBox check3;
    private CheckBox check4;
    private CheckBox check5;
    private Button apply;
    /**
     * Order id from the intent; it is the only value sent in the refund request.
     */
    private String orderId;
    /**
     * Amount text from the intent, shown after a yen sign in both money fields.
     */
    private String PayableAmount;
    private String storeName;
    private String productName;
    private String OrderTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_refund);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        shop_title = findViewById(R.id.shop_title);
        servce_name = findViewById(R.id.servce_name);
        time = findViewById(R.id.time);
        money = findViewById(R.id.money);
        affirm_money = findViewById(R.id.affirm_money);
        check1 = findViewById(R.id.check1);
        check2 = findViewById(R.id.check2);
        check3 = findViewById(R.id.check3);
        check4 = findViewById(R.id.check4);
        check5 = findViewById(R.id.check5);
        apply = findViewById(R.id.apply);
        // The button stays disabled until a checkbox change calls setButtonStatus.
        apply.setEnabled(false);

        // Each of the five listeners ignores isChecked and re-reads all five boxes, so the button
        // state never depends on which box changed.
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonStatus();
            }
        });
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonStatus();
            }
        });
        check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonStatus();
            }
        });
        check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonStatus();
            }
        });
        check5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonStatus();
            }
        });

        // Runs after the view lookups because getIntentStr writes straight into shop_title,
        // servce_name, money and affirm_money.
        getIntentStr();
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderRefund();
            }
        });

    }

    private void getIntentStr() {
        orderId = getIntent().getStringExtra("orderId");
        PayableAmount = getIntent().getStringExtra("PayableAmount");
        storeName = getIntent().getStringExtra("storeName");
        productName = getIntent().getStringExtra("productName");
        OrderTime = getIntent().getStringExtra("OrderTime");
        // The store and service names are shown as passed; the order time is read but not
        // displayed here.
        shop_title.setText(storeName);
        servce_name.setText(productName);

        // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
        // one-argument form. Both turn "&yen;" into the yen sign.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            money.setText(Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString() + PayableAmount);
        } else {
            money.setText(Html.fromHtml("&yen;").toString() + PayableAmount);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            affirm_money.setText(Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString() + PayableAmount);
        } else {
            affirm_money.setText(Html.fromHtml("&yen;").toString() + PayableAmount);
        }
    }

    /**
     * The button is enabled when any box is ticked; for example, unticking the last ticked box
     * disables it and restores the bt_bg_up background.
     */
    private void setButtonStatus() {
        if (!check1.isChecked() && !check2.isChecked() && !check3.isChecked() &&
                !check4.isChecked() && !check5.isChecked()) {
            apply.setEnabled(false);
            apply.setBackgroundResource(R.drawable.bt_bg_up);
        } else {
            apply.setEnabled(true);
            apply.setBackgroundResource(R.drawable.bt_bg_down);
        }
    }

    private void orderRefund() {
        // The dialog is shown before the request; onResponse dismisses it after all branches, and
        // onFailure dismisses it too.
        showProgressDialog("", "", false);
        Map<String, Object> map = new HashMap<>();
        map.put("orderId", orderId);
        String sendData = SendData.getSendData(map, this);
        Api.getDefault().orderRefund(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (new HttpResultCode(ApplyRefundActivity.this, response).isSuccess()) {
                            try {
                                String body = response.body().string();
                                if (AppUtils.isJsonObject(body)) {
                                    JSONObject object = new JSONObject(body);
                                    // Success requires a "code" key equal to 200; a missing key
                                    // falls to the else branch and shows the server message.
                                    if (object.has("code") && object.getInt("code") == 200) {
                                        Toast.makeText(ApplyRefundActivity.this, "退款成功", Toast.LENGTH_SHORT).show();
                                        // The refresh event is posted before finish() so that
                                        // subscribers can reload their order lists.
                                        EventBus.getDefault().post(new EventCenter.RefreshOrder());
                                        finish();
                                    } else {
                                        // getString throws if "message" is absent; the catch below
                                        // absorbs that, and the dialog is still dismissed after
                                        // the try block.
                                        Toast.makeText(ApplyRefundActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Outside the try block, so the dialog closes even when the status check
                        // fails or parsing throws.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failures are only logged at verbose level; the user sees no
                        // toast.
                        KLog.v(t.getLocalizedMessage());
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button always finishes; the item is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
