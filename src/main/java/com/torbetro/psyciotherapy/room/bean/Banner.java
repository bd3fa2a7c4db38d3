package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for the home banners.
 */
public class Banner {

    private String message;
    private int code;
    private List<DataBean> data;

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Never returns null. When data is unset, a fresh empty list comes back.
     */
    public List<DataBean> getData() {
        return data==null?new ArrayList<DataBean>():data;
    }

    /**
     * One banner. Both getters map a null or empty value to "", because the link is matched
     * against a URL pattern on tap.
     */
    public static class DataBean {

        private String url_name;
        private String img_url;

        public String getUrl_name() {
            return TextUtils.isEmpty(url_name)?"":url_name;
        }

        public String getImg_url() {
            return TextUtils.isEmpty(img_url)?"":img_url;
        }
    }
}
