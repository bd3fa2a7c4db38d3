/*
 * Carries a server reply made of a message, a numeric code and a list of store entries holding id,
 * name, logo, address, phone, opening and closing times, tag, score and city number. Most entry
 * getters turn null or empty text into the empty string, so views can show them directly. getName
 * is the exception and may return null. The score getter applies its own default.
 */
package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Store {

    private String message;
    private int code;
    private List<DataBean> data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * A missing list yields a new empty list on each call, so items added to that result are not
     * stored back into this object.
     */
    public List<DataBean> getData() {
        return data==null?new ArrayList<DataBean>():data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {

        private String Id;
        private String Name;
        private String Logo;
        private String Address;
        private String Telephone;
        private String OpenTime;
        private String CloseTime;
        private String tag;
        private String score;
        private String CityNO;

        public String getId() {
            return TextUtils.isEmpty(Id)?"":Id;
        }

        public void setId(String Id) {
            this.Id = Id;
        }

        public String getName() {
            return Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        public String getCityNO() {
            return TextUtils.isEmpty(CityNO)?"":CityNO;
        }

        public void setCityNO(String cityNO) {
            CityNO = cityNO;
        }

        public String getLogo() {
            return TextUtils.isEmpty(Logo)?"":Logo;
        }

        public void setLogo(String Logo) {
            this.Logo = Logo;
        }

        public String getAddress() {
            return TextUtils.isEmpty(Address)?"":Address;
        }

        public void setAddress(String Address) {
            this.Address = Address;
        }

        public String getTelephone() {
            return TextUtils.isEmpty(Telephone)?"":Telephone;
        }

        public void setTelephone(String Telephone) {
            this.Telephone = Telephone;
        }

        public String getOpenTime() {
            return TextUtils.isEmpty(OpenTime)?"":OpenTime;
        }

        public void setOpenTime(String OpenTime) {
            this.OpenTime = OpenTime;
        }

        public String getCloseTime() {
            return TextUtils.isEmpty(CloseTime)?"":CloseTime;
        }

        public void setCloseTime(String CloseTime) {
            this.CloseTime = CloseTime;
        }

        public String getTag() {
            return TextUtils.isEmpty(tag)?"":tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Null, empty or exactly "0" all read as "5"; for example stored "0" gives "5" and stored
         * "4.5" gives "4.5". Only the exact text "0" is matched, so "0.0" comes back unchanged.
         */
        public String getScore() {
            if (TextUtils.isEmpty(score) || score.equals("0")){
                return "5";
            }
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }
    }
}
