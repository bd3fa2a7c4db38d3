package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for the review tags a user can pick. The same DataBean also holds tags built
 * on the client from a "|" joined name string.
 */
public class CommentTag {

    private List<DataBean> data;

    /**
     * Never returns null. When data is unset, a fresh empty list comes back.
     */
    public List<DataBean> getData() {
        return data==null?new ArrayList<DataBean>():data;
    }

    public static class DataBean {

        private String Id;
        private String Name;
        private String isSelect;

        public String getId() {
            return TextUtils.isEmpty(Id)?"":Id;
        }

        public String getName() {
            return TextUtils.isEmpty(Name)?"":Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        /**
         * "1" when the tag is selected. A null or empty isSelect reads as "0".
         */
        public String getIsSelect() {
            return TextUtils.isEmpty(isSelect)?"0":isSelect;
        }

        public void setIsSelect(String isSelect) {
            this.isSelect = isSelect;
        }
    }
}
