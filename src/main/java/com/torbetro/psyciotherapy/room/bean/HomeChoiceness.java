package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for one page of the home "selected" posts.
 */
public class HomeChoiceness {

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
     * One post. String getters map a null or empty value to "", the like count to "0" and the
     * like flag to "0", so callers can compare and parse the results directly.
     */
    public static class DataBean {

        private String id;
        private String user_id;
        private String user_nickname;
        private String userImg;
        private String describe;
        private String cover_img;
        private ArrayList<String> img_url;
        private String fabulous;
        private String is_fabulous;
        private String comment;

        public String getId() {
            return TextUtils.isEmpty(id)?"":id;
        }

        public String getUser_id() {
            return TextUtils.isEmpty(user_id)?"":user_id;
        }

        public String getUser_nickname() {
            return TextUtils.isEmpty(user_nickname)?"":user_nickname;
        }

        public String getUserImg() {
            return TextUtils.isEmpty(userImg)?"":userImg;
        }

        public String getDescribe() {
            return TextUtils.isEmpty(describe)?"":describe;
        }

        public String getCover_img() {
            return TextUtils.isEmpty(cover_img)?"":cover_img;
        }

        /**
         * Never returns null, and the result is always an ArrayList, because the caller passes it
         * on as a string array list extra.
         */
        public List<String> getImg_url() {
            return img_url==null?new ArrayList<String>():img_url;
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
         * "1" when the current user likes the post. A null or empty value reads as "0".
         */
        public String getIs_fabulous() {
            return TextUtils.isEmpty(is_fabulous)?"0":is_fabulous;
        }

        public void setIs_fabulous(String is_fabulous) {
            this.is_fabulous = is_fabulous;
        }

        /**
         * The comment count as text. A null or empty value reads as "0".
         */
        public String getComment() {
            return TextUtils.isEmpty(comment)?"0":comment;
        }
    }
}
