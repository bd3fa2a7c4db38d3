package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for one page of comments on a "selected" post.
 */
public class ChoicenessComment {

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
     * One comment. String getters map a null or empty value to "", and the numeric ones to "0",
     * so callers can compare and parse the results directly.
     */
    public static class DataBean {

        private String id;
        private String userImg;
        private String user_nickname;
        private String content;
        private String fabulous;
        private String is_fabulous;
        private String create_time;

        public String getId() {
            return TextUtils.isEmpty(id)?"":id;
        }

        public String getUserImg() {
            return TextUtils.isEmpty(userImg)?"":userImg;
        }

        public String getUser_nickname() {
            return TextUtils.isEmpty(user_nickname)?"":user_nickname;
        }

        public String getContent() {
            return TextUtils.isEmpty(content)?"":content;
        }

        /**
         * The like count as integer text. A null or empty value reads as "0".
         */
        public String getFabulous() {
            return TextUtils.isEmpty(fabulous)?"0":fabulous;
        }

        public void setFabulous(String fabulous) {
            this.fabulous = fabulous;
        }

        /**
         * "1" when the current user likes the comment. A null or empty value reads as "0".
         */
        public String getIs_fabulous() {
            return TextUtils.isEmpty(is_fabulous)?"0":is_fabulous;
        }

        public void setIs_fabulous(String is_fabulous) {
            this.is_fabulous = is_fabulous;
        }

        /**
         * Unix time in seconds as digits. A null or empty value reads as "0".
         */
        public String getCreate_time() {
            return TextUtils.isEmpty(create_time)?"0":create_time;
        }
    }
}
