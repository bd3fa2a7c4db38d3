package com.torbetro.psyciotherapy.room.http;

import android.content.Context;

import com.torbetro.psyciotherapy.room.utils.EncryptUtil;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendData {

    public static  String getSendData(Map<String,Object> ddd,Context mContent){
        Map<String,Object> params = ddd;

        if(params==null){
            params = new HashMap<>();
        }
        params.put("appid", "YOUR_APP_ID");
        String mixed = MontageUtil.maptToStr(params);
        String dataAES = EncryptUtil.testMD5(mixed).toUpperCase();
        params.put("sign", dataAES);
        String tokens = (String) SPUtils.get(mContent,"token","");
        params.put("token",tokens);

        String base6 = EncryptUtil.testBase64Encode(new JSONObject(params).toString());

        return base6;

    }
}
