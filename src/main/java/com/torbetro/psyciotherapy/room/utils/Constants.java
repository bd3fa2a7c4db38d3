/*
 * Page addresses for the user agreement and privacy policy, each the HttpUrlUtil base URL plus a
 * page name.
 */
package com.torbetro.psyciotherapy.room.utils;

import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;

public class Constants {

    /**
     * 用户协议
     */
    public static final String XY = HttpUrlUtil.APP_BASE_URL + "/agreement.html";

    /**
     * 隐私政策
     */
    public static final String YS = HttpUrlUtil.APP_BASE_URL + "/privacy.html";
}
