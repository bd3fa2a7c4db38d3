/*
 * Packs request parameters into the single encoded data string the endpoints take.
 */
package com.torbetro.psyciotherapy.room.http;

import android.content.Context;

import com.torbetro.psyciotherapy.room.utils.EncryptUtil;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendData {

    /**
     * The caller's map is changed in place, and a null map is replaced with a new one.
     */
    public static  String getSendData(Map<String,Object> params,Context context){
        if(params==null){
            params = new HashMap<>();
        }
        params.put("appid", "YOUR_APP_ID");
        String mixed = MontageUtil.maptToStr(params);
        // The sign is computed from the map after appid is added but before sign and token are put
        // in, so the token is not part of it.
        String sign = EncryptUtil.md5(mixed).toUpperCase();
        params.put("sign", sign);
        String token = (String) SPUtils.get(context,"token","");
        params.put("token",token);

        // The final map, including sign and token, is turned into JSON and then Base64-encoded.
        return EncryptUtil.base64Encode(new JSONObject(params).toString());

    }
}
