package com.torbetro.psyciotherapy.room.bean;

import android.text.TextUtils;

/**
 * Response wrapper for one order.
 */
public class OrderDetails {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    /**
     * Never returns null. When data is unset, a fresh empty DataBean comes back.
     */
    public DataBean getData() {
        return data==null?new DataBean():data;
    }

    /**
     * The order. Every getter maps a null or empty value to "", except getRefund, which reads as
     * "0.00" (nothing refunded).
     */
    public static class DataBean {

        private String Id;
        private String NO;
        private String StoreId;
        private String StoreName;
        private String ProductName;
        private String PayableAmount;
        private String Status;
        private String Refund;
        private String OrderTime;
        private String MobilePhone;

        public String getId() {
            return TextUtils.isEmpty(Id)?"":Id;
        }

        public String getNO() {
            return TextUtils.isEmpty(NO)?"":NO;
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
         * "1" unpaid, "7" paid, "8" refunding, "9" completed, "11" cancelled or refunded.
         */
        public String getStatus() {
            return TextUtils.isEmpty(Status)?"":Status;
        }

        public String getRefund() {
            return TextUtils.isEmpty(Refund)?"0.00":Refund;
        }

        public String getOrderTime() {
            return TextUtils.isEmpty(OrderTime)?"":OrderTime;
        }

        public String getMobilePhone() {
            return TextUtils.isEmpty(MobilePhone)?"":MobilePhone;
        }
    }
}
