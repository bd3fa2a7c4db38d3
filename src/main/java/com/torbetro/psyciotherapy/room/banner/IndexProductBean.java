package com.torbetro.psyciotherapy.room.banner;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for a list of products (services), used by the home recommendations and by
 * the product list of a store.
 */
public class IndexProductBean {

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
     * One product. Every getter maps a null or empty value to "", since the values go into
     * intent extras and text views.
     */
    public static class DataBean {

        private String Id;
        private String Name;
        private String ServiceTime;
        private String OriginalPrice;
        private String TitlePicture;
        private String StoreId;

        public String getId() {
            return TextUtils.isEmpty(Id)?"":Id;
        }

        public String getName() {
            return TextUtils.isEmpty(Name)?"":Name;
        }

        /**
         * The service length in minutes, for example "60".
         */
        public String getServiceTime() {
            return TextUtils.isEmpty(ServiceTime)?"":ServiceTime;
        }

        /**
         * The price as text with two decimals, for example "199.00".
         */
        public String getOriginalPrice() {
            return TextUtils.isEmpty(OriginalPrice)?"":OriginalPrice;
        }

        /**
         * A relative image path that callers append to the image host.
         */
        public String getTitlePicture() {
            return TextUtils.isEmpty(TitlePicture)?"":TitlePicture;
        }

        public String getStoreId() {
            return TextUtils.isEmpty(StoreId)?"":StoreId;
        }
    }
}
