/*
 * Shows a product's store title, name, service time and price from intent extras, then runs the
 * purchase through the server in order. createOrder, or continuePayment when form is "aginPay",
 * fills in the order. appPayment fetches payment data of type 2 or 1, and zhifubaoPay or wxPay
 * hands it to the Alipay or WeChat SDK. getOrder then reads the order back and opens
 * PayResultActivity. The fields Id, Name, shopTitle, ServiceTime and OriginalPrice are shared by
 * these steps, and createOrder overwrites Id with the new orderId that every later call sends. The
 * progress dialog opened by appPayment spans several async hops: the network callback, the Alipay
 * handler or the WeChat EventBus event, and getOrder.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.PayTask;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.OrderDetails;
import com.torbetro.psyciotherapy.room.bean.PayResult;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.SPUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**确认订单页面
 * Confirm-order screen: creates a new order, or reloads an existing one when form is
 * "aginPay", then pays it by Alipay or WeChat and checks the result with the server.
 */
public class AffirmOrderActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView shop_title,servce_name,time;
    private TextView money,pay_money;
    private CheckBox zhofibao_check;
    private CheckBox weixi_check;
    private TextView affirm;

    /**
     * Only the exact value "aginPay" selects continuePayment. A null extra or any other value
     * creates a new order.
     */
    private String form;//传过来form=“aginPay”
    /**
     * Holds the product id from the intent until createOrder replaces it with the server's
     * orderId. In the "aginPay" path the intent value is sent as orderId unchanged.
     */
    private String Id;
    private String Name;
    /**
     * The "" default is replaced in onCreate by the extra, which getStringExtra returns as null
     * when absent.
     */
    private String shopTitle="";
    private String ServiceTime;
    private String OriginalPrice;

    private String orderProductId;
    private int payType;

    /**
     * Tags the message that carries the Alipay result from the payment thread to mHandler, which
     * ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created and registered in onCreate. wxPay sends its PayReq through this instance, and the
     * outcome returns later as an EventCenter.WxapiPay event, not as a return value.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affirm_order);
        // Registered before any request starts so that the WxapiPay and BackHome subscribers can
        // receive events. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        form = getIntent().getStringExtra("form");
        Id = getIntent().getStringExtra("Id");
        Name = getIntent().getStringExtra("Name");
        shopTitle = getIntent().getStringExtra("shopTitle");
        ServiceTime = getIntent().getStringExtra("ServiceTime");
        OriginalPrice = getIntent().getStringExtra("OriginalPrice");

        shop_title = findViewById(R.id.shop_title);
        servce_name = findViewById(R.id.servce_name);
        time = findViewById(R.id.time);

        money = findViewById(R.id.money);
        pay_money = findViewById(R.id.pay_money);

        zhofibao_check = findViewById(R.id.zhofibao_check);
        weixi_check = findViewById(R.id.weixi_check);
        affirm = findViewById(R.id.affirm);

        // The same app id is passed to createWXAPI and registerApp, and the payment request later
        // carries the appid the server returns.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Together with the next listener, this makes the two boxes exclusive: checking one
        // unchecks the other. Unchecking never checks the other, so both can end up unchecked. The
        // click handler catches that case with a toast.
        zhofibao_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    weixi_check.setChecked(false);
                }
            }
        });

        weixi_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    zhofibao_check.setChecked(false);
                }
            }
        });


        affirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!zhofibao_check.isChecked()  && !weixi_check.isChecked()){
                    ToastUtil.showLong(AffirmOrderActivity.this,"请选择一个支付方式");
                    return;
                }

                // Because of the exclusive listeners, at most one branch runs. Type 2 is sent for
                // Alipay and type 1 for WeChat, and appPayment also uses the type to decide how to
                // read the reply.
                if(zhofibao_check.isChecked()){
                    appPayment(2);
                }
                if(weixi_check.isChecked()){
                    // The WeChat request is made only when AppUtils reports WeChat as installed.
                    // Otherwise only a toast appears and no dialog is opened.
                    if(AppUtils.isWeixinAvilible(AffirmOrderActivity.this)){
                        appPayment(1);
                    }else{
                        ToastUtil.showLong(AffirmOrderActivity.this,"检测您还没有安装微信");
                    }
                }
            }
        });

        // Fills the screen from intent values first, so it is not blank while the order request
        // runs. The server's values replace them later through another setShopInfo call.
        setShopInfo();

        if (form != null && form.equals("aginPay")){
            continuePayment();
        }else{
            //购买流程第一步，提交订单
            createOrder();
        }

    }


    private void setShopInfo() {
        shop_title.setText(shopTitle);
        // The time row is hidden when ServiceTime is null or empty. For example, "50" displays as
        // "服务时间：50分钟".
        if (!TextUtils.isEmpty(ServiceTime)){
            time.setText("服务时间："+ServiceTime+"分钟");
            time.setVisibility(View.VISIBLE);
        } else{
            time.setVisibility(View.GONE);
        }
        servce_name.setText(Name);

        // Html.fromHtml turns the "&yen;" entity into the yen sign, so OriginalPrice "199"
        // displays as "¥199". The two-argument overload with FROM_HTML_MODE_LEGACY exists from API
        // 24 (N) on, so older devices use the one-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            money.setText(Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString()+OriginalPrice);
        }else{
            money.setText(Html.fromHtml("&yen;").toString()+OriginalPrice);
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            pay_money.setText(Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString()+OriginalPrice);
        }else{
            pay_money.setText(Html.fromHtml("&yen;").toString()+OriginalPrice);
        }

    }


    /**
     * 购买第一步，创建订单
     * */
    private void createOrder() {
        showProgressDialog("","",false);
        Map<String,Object> params=new HashMap<>();
        params.put("productId",Id);
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().createOrder(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                // Two checks gate the result. The first is isSuccess from HttpResultCode on the
                // response, and the second is the "code" field inside the JSON body.
                HttpResultCode code = new HttpResultCode(AffirmOrderActivity.this, response);
                boolean isSuccess = code.isSuccess();
                if (isSuccess) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)){
                            JSONObject obj = new JSONObject(json);

                            // On code 200, "data" is a JSON string that is parsed a second time.
                            // Its orderId replaces Id so that appPayment and getOrder address the
                            // new order. RefreshOrder is posted so subscribers can reload their
                            // order lists. Code 1000 clears the stored token and opens
                            // LoginActivity while this screen stays open. Any other code shows the
                            // body's message.
                            if(obj.has("code") && obj.getInt("code") == 200){
                                String str = obj.getString("data");
                                JSONObject object = new JSONObject(str);
                                Id = object.getString("orderId");
                                Name = object.getString("productName");
                                shopTitle = object.getString("storeName");
                                OriginalPrice = object.getString("Price");
                                orderProductId=object.getString("orderProductId");
                                setShopInfo();
                                EventBus.getDefault().post(new EventCenter.RefreshOrder());
                            }else if(obj.has("code") && obj.getInt("code") == 1000){
                                SPUtils.remove(AffirmOrderActivity.this,"token");
                                startActivity(new Intent(AffirmOrderActivity.this,LoginActivity.class));
                            }else{
                                String msg = obj.getString("message");
                                Toast.makeText(AffirmOrderActivity.this,msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // A missing key or bad JSON only prints the stack trace. The dialog was
                        // already dismissed at the top of onResponse.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                dismissProgressDialog();
            }
        });
    }

    /**
     * 继续支付时，获取订单信息
     * */
    private void continuePayment(){
        showProgressDialog("","",false);
        Map<String,Object> params=new HashMap<>();
        params.put("orderId",Id);
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().continuePayment(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                HttpResultCode code = new HttpResultCode(AffirmOrderActivity.this, response);
                boolean isSuccess = code.isSuccess();
                if (isSuccess) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)){
                            JSONObject obj = new JSONObject(json);

                            // Only ServiceTime is taken from the reply, so the name, title and
                            // price keep their intent values. A non-200 code is ignored without
                            // any message.
                            if(obj.has("code") && obj.getInt("code") == 200){
                                String str = obj.getString("data");
                                JSONObject object = new JSONObject(str);
                                ServiceTime = object.getString("ServiceTime");
                                setShopInfo();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    /**
     * 购买流程第三部，调起微信或者支付宝支付
     * */
    private void appPayment(int type){
        // The dialog is not closed on the success path here. It stays up until the Alipay handler,
        // the WeChat event or getOrder closes it. A failed or unreadable reply closes it at once.
        showProgressDialog("","",false);
        Map<String,Object> params=new HashMap<>();
        // The server receives the payment type alongside the orderId that createOrder stored, or
        // the intent Id in the continue-payment path.
        params.put("type",type);
        params.put("orderId",Id);
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().appPayment(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                HttpResultCode code = new HttpResultCode(AffirmOrderActivity.this, response);
                boolean isSuccess = code.isSuccess();
                if (isSuccess) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)){
                            JSONObject obj = new JSONObject(json);

                            if(obj.has("code") && obj.getInt("code") == 200){
                                // For Alipay, "data" is passed through as the raw order string.
                                // For WeChat, "data" is JSON whose "wxpay" field is itself a JSON
                                // string, which wxPay parses again.
                                if (type==2){
                                    //支付宝
                                    String data = obj.getString("data");
                                    zhifubaoPay(data);
                                }else{
                                    //微信
                                    String str = obj.getString("data");
                                    JSONObject object = new JSONObject(str);
                                    if (object.has("wxpay")){
                                        String wxpay = object.getString("wxpay");
                                        wxPay(wxpay);
                                    }
                                }
                            }else {
                                // A non-200 body ends the attempt: the dialog closes and the
                                // server's message is shown.
                                dismissProgressDialog();
                                ToastUtil.showLong(AffirmOrderActivity.this,obj.getString("message"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                    }
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                dismissProgressDialog();
            }
        });
    }


    //------支付宝支付----------
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==SDK_PAY_FLAG){
                PayResult payResult=new PayResult((Map<String, String>) msg.obj);
                String result=payResult.getResult();
                String status=payResult.getResultStatus();
                // Only status "9000" goes on to getOrder, which dismisses the dialog itself. Every
                // other status dismisses it here. "6001" and "6002" map to fixed string resources,
                // and any other status is appended to the failure text; for example, "4000" shows
                // that text followed by 4000.
                if (TextUtils.equals(status,"9000")){
                    //同步校验，订单支付成功
                    getOrder();
                }else {
                    //支付失败
                    dismissProgressDialog();
                    if (TextUtils.equals(status,"6001")){
                        Toast.makeText(AffirmOrderActivity.this,getResources().getString(R.string.order_form_cancel_by_user),Toast.LENGTH_SHORT).show();
                    }else if (TextUtils.equals(status,"6002")){
                        Toast.makeText(AffirmOrderActivity.this,getResources().getString(R.string.net_not_good),Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(AffirmOrderActivity.this,getResources().getString(R.string.order_form_pay_fail)+status,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on a new thread. Its result map
     * travels back through mHandler tagged with SDK_PAY_FLAG.
     */
    private void zhifubaoPay(final String orderInfo) {
        Runnable payRunnable=new Runnable() {
            @Override
            public void run() {
                PayTask alipay=new PayTask(AffirmOrderActivity.this);
                Map<String,String> result=alipay.payV2(orderInfo,true);//第一个参数是支付宝给我们返回的支付信息字符串  第二个参数是是否显示加载框
                Message msg=new Message();
                msg.what=SDK_PAY_FLAG;
                msg.obj=result;
                mHandler.sendMessage(msg);
            }
        };
        //支付是耗时操作，所有需要放在线程中进行
        Thread payThread=new Thread(payRunnable);
        payThread.start();
    }

    //---------微信支付--------
    private void wxPay(String orderInfo) {
        // Each of the seven keys must be present, or getString throws before sendReq runs. The
        // exception is only printed.
        try {
            PayReq request = new PayReq();
            JSONObject json = new JSONObject(orderInfo);
            request.appId = json.getString("appid");
            request.partnerId = json.getString("partnerid");
            request.prepayId= json.getString("prepayid");
            request.nonceStr= json.getString("noncestr");
            request.timeStamp= json.getString("timestamp");
            request.packageValue= json.getString("package");
            request.sign= json.getString("sign");
            api.sendReq(request);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WxapiPay(EventCenter.WxapiPay wxapiPay) {
        int code=wxapiPay.getErrCode();
        switch (code){
            case BaseResp.ErrCode.ERR_OK://成功
                getOrder();
                break;
            case BaseResp.ErrCode.ERR_COMM://错误
                dismissProgressDialog();
                Toast.makeText(this, getResources().getString(R.string.order_form_pay_fail)+code,
                        Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                dismissProgressDialog();
                Toast.makeText(this, getResources().getString(R.string.order_form_cancel_by_user),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 调取接口查询交易订单数据
     * */
    private void getOrder() {
        Map<String,Object> params=new HashMap<>();
        params.put("orderId",Id);

        String sendData = SendData.getSendData(params, this);
        Api.getDefault().getOrder(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                HttpResultCode code = new HttpResultCode(AffirmOrderActivity.this, response);
                boolean isSuccess = code.isSuccess();
                if (isSuccess) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)){
                            // Gson maps the whole body onto OrderDetails. On code 200,
                            // PayResultActivity opens with the order's Id and Status whatever that
                            // status is, and RefreshOrder is posted. Any status other than "7"
                            // also shows the failure toast with the status. A non-200 code shows
                            // nothing.
                            OrderDetails details=new Gson().fromJson(json, OrderDetails.class);
                            if (details.getCode()==200){
                                Intent intent=new Intent(AffirmOrderActivity.this,PayResultActivity.class);
                                intent.putExtra("Id",details.getData().getId());
                                intent.putExtra("Status",details.getData().getStatus());
                                startActivity(intent);
                                //刷新订单列表
                                EventBus.getDefault().post(new EventCenter.RefreshOrder());
                                if (!details.getData().getStatus().equals("7")){
                                    //交易未成功
                                    ToastUtil.showLong(AffirmOrderActivity.this,"购买失败"+"status:"+details.getData().getStatus());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                dismissProgressDialog();
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home button closes this screen. Other items go to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BackHome(EventCenter.BackHome backHome) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops EventBus from delivering WxapiPay or BackHome
        // to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
