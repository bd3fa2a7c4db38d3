package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for the user's own review of one order.
 */
public class OrderComment {

    private DataBean data;

    /**
     * Never returns null. When data is unset, a fresh empty DataBean comes back.
     */
    public DataBean getData() {
        return data==null?new DataBean():data;
    }

    /**
     * The review. String getters map a null or empty value to "".
     */
    public static class DataBean {

        private float score;
        private String content;
        private String tag;
        private List<String> img_url;
        private String EmployeeName;
        private String EmployeeFaceImage;

        public float getScore() {
            return score;
        }

        public String getContent() {
            return TextUtils.isEmpty(content)?"":content;
        }

        /**
         * Tag names joined by "|", for example "专业|耐心".
         */
        public String getTag() {
            return TextUtils.isEmpty(tag)?"":tag;
        }

        /**
         * Never returns null. When img_url is unset, a fresh empty list comes back.
         */
        public List<String> getImg_url() {
            return img_url==null?new ArrayList<String>():img_url;
        }

        public String getEmployeeName() {
            return TextUtils.isEmpty(EmployeeName)?"":EmployeeName;
        }

        /**
         * A relative image path that callers append to the image host.
         */
        public String getEmployeeFaceImage() {
            return TextUtils.isEmpty(EmployeeFaceImage)?"":EmployeeFaceImage;
        }
    }
}
