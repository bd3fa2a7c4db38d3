package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for the order comments of a store or an employee. The data is an object that
 * holds the overall score and one page of comment rows.
 */
public class Comment {

    private String message;
    private int code;
    private DataBean data;

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Never returns null. When data is unset, a fresh empty DataBean comes back.
     */
    public DataBean getData() {
        return data==null?new DataBean():data;
    }

    public static class DataBean {

        private int score;
        private List<ListBean> list;

        /**
         * The overall rating; 0 when unset.
         */
        public int getScore() {
            return score;
        }

        /**
         * Never returns null. When list is unset, a fresh empty list comes back.
         */
        public List<ListBean> getList() {
            return list==null?new ArrayList<ListBean>():list;
        }

        /**
         * One comment row. String getters map a null or empty value to "", and the numeric ones
         * to "0", so callers can parse and split the results directly.
         */
        public static class ListBean {

            private String Name;
            private String FaceImage;
            private String score;
            private String create_time;
            private String content;
            private List<String> img_url;
            private String tag;

            public String getName() {
                return TextUtils.isEmpty(Name)?"":Name;
            }

            public String getFaceImage() {
                return TextUtils.isEmpty(FaceImage)?"":FaceImage;
            }

            /**
             * The rating as numeric text, for example "4.5". A null or empty value reads as "0".
             */
            public String getScore() {
                return TextUtils.isEmpty(score)?"0":score;
            }

            /**
             * Unix time in seconds as digits. A null or empty value reads as "0".
             */
            public String getCreate_time() {
                return TextUtils.isEmpty(create_time)?"0":create_time;
            }

            public String getContent() {
                return TextUtils.isEmpty(content)?"":content;
            }

            /**
             * Never returns null. When img_url is unset, a fresh empty list comes back.
             */
            public List<String> getImg_url() {
                return img_url==null?new ArrayList<String>():img_url;
            }

            /**
             * Tag names joined by "|", for example "专业|耐心".
             */
            public String getTag() {
                return TextUtils.isEmpty(tag)?"":tag;
            }
        }
    }
}
