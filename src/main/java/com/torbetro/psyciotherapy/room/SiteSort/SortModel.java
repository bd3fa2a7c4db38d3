package com.torbetro.psyciotherapy.room.SiteSort;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for the city list. Unlike the other beans, the code is kept as a string, so a
 * numeric 200 reads as "200".
 */
public class SortModel {

    private String message;
    private String code;
    private List<DataBean> data;

    public String getMessage() {
        return message;
    }

    /**
     * Never returns null. When code is unset, "" comes back.
     */
    public String getCode() {
        return TextUtils.isEmpty(code)?"":code;
    }

    /**
     * Never returns null. When data is unset, a fresh empty list comes back.
     */
    public List<DataBean> getData() {
        return data==null?new ArrayList<DataBean>():data;
    }

    /**
     * One city: the shown name and the city number that store numbers start with.
     */
    public static class DataBean {

        private String Name;
        private String CityNO;

        public String getName() {
            return TextUtils.isEmpty(Name)?"":Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        public String getCityNO() {
            return TextUtils.isEmpty(CityNO)?"":CityNO;
        }

        public void setCityNO(String CityNO) {
            this.CityNO = CityNO;
        }
    }
}
