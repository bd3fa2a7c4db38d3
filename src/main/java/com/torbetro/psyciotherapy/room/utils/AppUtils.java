/*
 * Static helpers for the in-app update check, JSON clean-up, an installed-package test and click
 * throttling. checkVersion sends an empty parameter map through SendData and Api. Its callback
 * checks the body with isJsonObject and clears nulls in the data with filterNull. When the
 * server's version code is higher than the installed one, it passes the name, text and link to
 * showUpdateDialog. isFastClick keeps the last click time in one static field shared by every
 * caller, so an accepted click anywhere delays the next one everywhere.
 */
package com.torbetro.psyciotherapy.room.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.log.KLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUtils {

    /**
     * 两次点击之间的最短间隔（毫秒）
     */
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Epoch milliseconds of the previous isFastClick call; it starts at 0, so the first call is
     * accepted.
     */
    private static long lastClickTime;

    /**
     * 版本更新：向服务器查询最新版本，比当前安装的版本新时弹窗提示，确定后用浏览器打开下载地址。
     * Response: {"code":200,"message":"","data":{"versionName":"1.0.0","versionCode":1,
     * "downloadUrl":"http://.../app.apk","content":"text"}}
     */
    public static void checkVersion(final Activity activity) {
        // No parameters of its own: the request body is whatever SendData builds from this empty
        // map and the activity.
        Map<String, Object> map = new HashMap<>();
        String sendData = SendData.getSendData(map, activity);
        // Asynchronous; the outcome arrives in onResponse for any HTTP answer, or in onFailure
        // when no answer was received.
        Api.getDefault().getEdition(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A failed check stays silent: the user did not ask for it.
                if (response.code() != 200 || response.body() == null) {
                    return;
                }
                // Any exception in this block ends the check without a dialog and is only printed.
                // This includes a data field that is not an object, or a package lookup failure.
                try {
                    // string() consumes the body, which cannot be read a second time, so the text
                    // is kept in body.
                    String body = response.body().string();
                    if (!isJsonObject(body)) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(body);
                    // Only an envelope with code 200 and a data field goes on; any other answer is
                    // dropped quietly.
                    if (!jsonObject.has("code") || jsonObject.getInt("code") != 200 || !jsonObject.has("data")) {
                        return;
                    }
                    // getString gives data back as text, which is parsed again. Text that is not a
                    // JSON object throws here and lands in the catch.
                    JSONObject data = filterNull(new JSONObject(jsonObject.getString("data")));
                    // A missing or non-numeric versionCode gives 0, which never exceeds an
                    // installed app's version code, so no dialog follows.
                    long serverCode = data.optLong("versionCode", 0);
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // getLongVersionCode also folds in versionCodeMajor on platforms that have it,
                    // so both sides are full long codes.
                    long localCode = PackageInfoCompat.getLongVersionCode(info);
                    String downloadUrl = data.optString("downloadUrl", "");
                    // Example: server 5 against installed 4, with a non-empty link, shows the
                    // dialog; 4 against 4 does not. isFinishing keeps the dialog off an activity
                    // that is closing.
                    if (serverCode > localCode && !TextUtils.isEmpty(downloadUrl) && !activity.isFinishing()) {
                        showUpdateDialog(activity, data.optString("versionName", ""),
                                data.optString("content", ""), downloadUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged; KLog accepts the null message
                // getLocalizedMessage may return.
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    /**
     * The negative button has no listener and only dismisses the dialog.
     */
    private static void showUpdateDialog(final Activity activity, String versionName, String content,
                                         final String downloadUrl) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(content)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the link in whatever app handles ACTION_VIEW for it. If none
                            // exists, startActivity throws, and the exception is caught and
                            // printed.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Returns a copy in which JSON null values (and the text "null") become "", also inside nested
     * objects, so getString never yields "null".
     */
    public static JSONObject filterNull(JSONObject jsonObject) {
        // Always a new object; the input is not changed, and a null input gives an empty object.
        JSONObject result = new JSONObject();
        if (jsonObject == null) {
            return result;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            // Example: {"a":null,"b":{"c":"null"}} becomes {"a":"","b":{"c":""}}. Values inside
            // JSON arrays are copied without cleaning.
            if (value == null || JSONObject.NULL.equals(value) || "null".equals(value)) {
                value = "";
            } else if (value instanceof JSONObject) {
                value = filterNull((JSONObject) value);
            }
            try {
                // put only fails on a value JSONObject rejects; that entry is then left out of the
                // result.
                result.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * True when the text parses as a JSON object.
     */
    public static boolean isJsonObject(String content) {
        // Null or empty text is rejected without an attempt to parse it.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            // Only object syntax counts: a JSON array or a bare value throws and gives false.
            new JSONObject(content);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 判断微信是否安装
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            // NameNotFoundException from this lookup means the package is not installed.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when enough time has passed since the previous click, i.e. the click is accepted.
     */
    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        // The time is stored even for a rejected click. Example: clicks at 0 and 1500 ms both
        // pass. A click at 1900 ms fails, and one at 2500 ms also fails, because it is measured
        // from 1900.
        lastClickTime = curClickTime;
        return flag;
    }
}
