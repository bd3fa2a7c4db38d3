package com.torbetro.psyciotherapy.room.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbetro.psyciotherapy.room.base.EventCenter;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果：WeChat opens this screen (the name is fixed by WeChat) with the pay result. The
 * result code goes to AffirmOrderActivity as EventCenter.WxapiPay; the screen has no UI.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same app id as AffirmOrderActivity registers.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventCenter.WxapiPay wxapiPay = new EventCenter.WxapiPay();
            wxapiPay.setErrCode(resp.errCode);
            EventBus.getDefault().post(wxapiPay);
        }
        finish();
    }
}
