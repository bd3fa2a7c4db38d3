/*
 * Shows one order fetched from the server, using the "orderId" extra from the launching intent.
 * onCreate binds the views and sets two click listeners, then calls getOrder. getOrder sends the
 * id, parses the JSON reply into OrderDetails and fills the views. The reply also sets StoreId and
 * orderPice, which both listeners put into the intents they start, so a tap before the reply
 * arrives passes null for those values. The button's label comes from the order status, and the
 * listener reads that label to choose between the payment screen and the shop screen.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.bean.OrderDetails;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailsActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView order_staus,shop_title,servce_name,servce_pice,order_num,order_time,order_money,phone;

    private LinearLayout title_ly;

    /**
     * Filled from the server reply. It tells ShopDetailsActivity which store to show, both from
     * the title row and from the button.
     */
    private String StoreId;
    private String orderId;

    /**
     * Payable amount from the reply, passed on as "OriginalPrice" when the user goes to pay.
     */
    private String orderPice;
    private Button bt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The only input to getOrder. It is read before getOrder runs at the end of onCreate.
        orderId = getIntent().getStringExtra("orderId");
        order_staus = findViewById(R.id.order_staus);
        title_ly = findViewById(R.id.title_ly);
        shop_title = findViewById(R.id.shop_title);
        servce_name = findViewById(R.id.servce_name);
        servce_pice = findViewById(R.id.servce_pice);
        order_num = findViewById(R.id.order_num);
        order_time = findViewById(R.id.order_time);
        order_money = findViewById(R.id.order_money);
        phone = findViewById(R.id.phone);
        bt = findViewById(R.id.bt);


        title_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailsActivity.this,ShopDetailsActivity.class);
                intent.putExtra("Id",StoreId);
                intent.putExtra("from","orderDetails");
                startActivity(intent);
            }
        });

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by the visible label, which the reply sets to "去支付" only
                // for status "1". Any other label opens the shop page with "from" set to "agin".
                if (bt.getText().toString().equals("去支付")){
                    Intent intent = new Intent(OrderDetailsActivity.this, AffirmOrderActivity.class);
                    intent.putExtra("Id",orderId);
                    // The "form" key and its value are used as they stand. The receiving screen
                    // reads them under that key.
                    intent.putExtra("form","aginPay");
                    intent.putExtra("Name",servce_name.getText().toString());
                    intent.putExtra("shopTitle",shop_title.getText().toString());
                    intent.putExtra("OriginalPrice",orderPice);

                    startActivity(intent);
                }else {
                    Intent intent = new Intent(OrderDetailsActivity.this,ShopDetailsActivity.class);
                    intent.putExtra("Id",StoreId);
                    intent.putExtra("from","agin");
                    startActivity(intent);
                }
            }
        });


        // This is called last, after all views are bound, because the response callback writes to
        // every one of them.
        getOrder();
    }

    private void getOrder(){
        // The dialog stays up until onResponse or onFailure dismisses it.
        showProgressDialog("","",false);
        Map<String,Object> m = new HashMap<>();
        m.put("orderId",orderId);
        // The request string is built from a map whose only entry is the order id.
        String data = SendData.getSendData(m,OrderDetailsActivity.this);
        Api.getDefault().getOrder(data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed first, so it closes for every response, including ones
                // that fail the checks below.
                dismissProgressDialog();
                if (new HttpResultCode(OrderDetailsActivity.this,response).isSuccess()){
                    try {
                        String rsp = response.body().string();
                        // A body that is not a JSON object is ignored, and the screen keeps its
                        // layout defaults.
                        if (AppUtils.isJsonObject(rsp)){
                            OrderDetails orderDetails = new Gson().fromJson(rsp,OrderDetails.class);
                            // Only code 200 fills the views. Any other code leaves the screen
                            // unchanged and shows no message.
                            if (orderDetails.getCode() == 200){
                                StoreId = orderDetails.getData().getStoreId();
                                String status = orderDetails.getData().getStatus();
                                // Statuses other than 1, 7, 9 and 11 leave the status text and the
                                // button as laid out, but the fields below are still filled.
                                if (status.equals("1")){//待付款
                                    order_staus.setText("待付款");
                                    bt.setText("去支付");
                                    bt.setVisibility(View.VISIBLE);
                                }else if (status.equals("7")){//可使用
                                    order_staus.setText("可使用");
                                    bt.setText("再来一单");
                                    // Status 7 gets the "order again" label, but the button is
                                    // hidden, so it cannot be tapped.
                                    bt.setVisibility(View.GONE);

                                }else if (status.equals("9")){//已完成
                                    order_staus.setText("已完成");
                                    bt.setText("再来一单");
                                    bt.setVisibility(View.VISIBLE);

                                }else if (status.equals("11")){//已取消或已退款
                                    // This is an exact string match: "0.00" shows cancelled, while
                                    // "0" or "12.50" would show refunded.
                                    if (orderDetails.getData().getRefund().equals("0.00")){
                                        order_staus.setText("已取消");
                                    }else {
                                        order_staus.setText("已退款");
                                    }
                                    bt.setText("再来一单");
                                    bt.setVisibility(View.VISIBLE);

                                }
                                shop_title.setText(orderDetails.getData().getStoreName());
                                servce_name.setText(orderDetails.getData().getProductName());
                                orderPice = orderDetails.getData().getPayableAmount();
                                // The flags overload of Html.fromHtml exists only from API 24.
                                // Both branches turn "&yen;" into the yen sign, so "88.00" shows
                                // as "¥88.00".
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    servce_pice.setText(Html.fromHtml("&yen;",Html.FROM_HTML_MODE_LEGACY).toString()+orderDetails.getData().getPayableAmount());
                                } else {
                                    servce_pice.setText(Html.fromHtml("&yen;").toString()+orderDetails.getData().getPayableAmount());
                                }
                                // The leading spaces are part of the displayed text.
                                order_num.setText("        订单号："+orderDetails.getData().getNO());
                                order_time.setText("    下单时间："+orderDetails.getData().getOrderTime());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    order_money.setText("    订单总价："+Html.fromHtml("&yen;",Html.FROM_HTML_MODE_LEGACY).toString()+orderDetails.getData().getPayableAmount());
                                } else {
                                    order_money.setText("    订单总价："+Html.fromHtml("&yen;").toString()+orderDetails.getData().getPayableAmount());
                                }
                                phone.setText("购买手机号："+orderDetails.getData().getMobilePhone());

                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged and the dialog closed. The user sees no message
                // and the screen keeps its defaults.
                KLog.v(t.getLocalizedMessage());
                dismissProgressDialog();
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, and it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
