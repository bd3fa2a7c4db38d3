/*
 * Carries a server reply made of a message, a numeric code and a list of employee entries, each
 * with id, name, position, face image, experience, remark and a selection flag. Some getters
 * substitute defaults so callers can skip null checks on those fields.
 */
package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Employee {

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
     * kept in this object.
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
        private String Position;
        private String FaceImage;
        private String Experience;
        private String Remark;
        private String isSelect;

        public String getId() {
            return Id;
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

        public String getPosition() {
            return Position;
        }

        public void setPosition(String Position) {
            this.Position = Position;
        }

        /**
         * Null or empty becomes the empty string; the other text getters of this entry return the
         * stored value, which may be null.
         */
        public String getFaceImage() {
            return TextUtils.isEmpty(FaceImage)?"":FaceImage;
        }

        public void setFaceImage(String FaceImage) {
            this.FaceImage = FaceImage;
        }

        public String getExperience() {
            return Experience;
        }

        public void setExperience(String Experience) {
            this.Experience = Experience;
        }

        public String getRemark() {
            return Remark;
        }

        public void setRemark(String Remark) {
            this.Remark = Remark;
        }


        /**
         * Null or empty reads as "0"; any other stored string comes back unchanged, so the flag
         * stays text rather than a boolean.
         */
        public String getIsSelect() {
            return TextUtils.isEmpty(isSelect)?"0":isSelect;
        }

        public void setIsSelect(String isSelect) {
            this.isSelect = isSelect;
        }
    }
}
