package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for one page of the user's orders, with the server time in Unix seconds.
 */
public class OrderListItem {

    private long nowTime;
    private List<DataBean> data;

    public long getNowTime() {
        return nowTime;
    }

    /**
     * Never returns null. When data is unset, a fresh empty list comes back.
     */
    public List<DataBean> getData() {
        return data==null?new ArrayList<DataBean>():data;
    }

    /**
     * One order row. String getters map a null or empty value to "", except getRefund, which
     * reads as "0.00" (nothing refunded).
     */
    public static class DataBean {

        private String Id;
        private String StoreId;
        private String StoreName;
        private String ProductName;
        private String PayableAmount;
        private String OrderTime;
        private String Status;
        private String Refund;
        private int is_comment;
        // Seconds left to pay, worked out on the client; the server does not send it.
        private transient long cuuntTime;

        public String getId() {
            return TextUtils.isEmpty(Id)?"":Id;
        }

        public String getStoreId() {
            return TextUtils.isEmpty(StoreId)?"":StoreId;
        }

        public String getStoreName() {
            return TextUtils.isEmpty(StoreName)?"":StoreName;
        }

        public String getProductName() {
            return TextUtils.isEmpty(ProductName)?"":ProductName;
        }

        public String getPayableAmount() {
            return TextUtils.isEmpty(PayableAmount)?"":PayableAmount;
        }

        /**
         * The order time as "yyyy-MM-dd HH:mm:ss".
         */
        public String getOrderTime() {
            return TextUtils.isEmpty(OrderTime)?"":OrderTime;
        }

        /**
         * "1" unpaid, "7" paid, "8" refunding, "9" completed, "11" cancelled or refunded.
         */
        public String getStatus() {
            return TextUtils.isEmpty(Status)?"":Status;
        }

        public void setStatus(String Status) {
            this.Status = Status;
        }

        public String getRefund() {
            return TextUtils.isEmpty(Refund)?"0.00":Refund;
        }

        /**
         * 1 when the order has been reviewed.
         */
        public int getIs_comment() {
            return is_comment;
        }

        public void setIs_comment(int is_comment) {
            this.is_comment = is_comment;
        }

        public long getCuuntTime() {
            return cuuntTime;
        }

        public void setCuuntTime(long cuuntTime) {
            this.cuuntTime = cuuntTime;
        }
    }
}
