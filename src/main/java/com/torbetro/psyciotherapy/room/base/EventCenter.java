/*
 * Groups the app's event types. Empty classes signal login, logout, shop-time selection, order
 * refresh, returning home and app install by their type alone. The other classes carry an order
 * id, a payment error code, a like's relation id and status, or a chosen city's name and number.
 */
package com.torbetro.psyciotherapy.room.base;

public class EventCenter {
    /**
     * 登录成功。
     */
    public static class LoginSucceed {


    }
    /**
     * 退出成功。
     */
    public static class ExitSucceed {


    }
    /**
     * 选择到店时间
     */
    public static class SelectToShopTime {


    }
    /**
     * 通知订单页刷新
     */
    public static class RefreshOrder {


    }
    /**
     * 评论完成
     */
    public static class SumbitComment {
        /**
         * Set only by the constructor; there is no setter.
         */
        private String orderId;
        public SumbitComment(String orderId){
        this.orderId = orderId;

    }

        public String getOrderId() {
            return orderId;
        }
    }

    /**
     * 支付结果
     */
    public static class WxapiPay {
        /**
         * Unlike the other events, this one is mutable, and errCode stays 0 until setErrCode is
         * called.
         */
        private int errCode;

        public int getErrCode() {
            return errCode;
        }

        public void setErrCode(int errCode) {
            this.errCode = errCode;
        }

    }

    /**
     * 点赞
     */
    public static class Fabulous {
        /**
         * Both fields are set only by the constructor and can be null if null was passed.
         */
        private String relation_id;
        private String status;

        public Fabulous(String relation_id, String status) {
            this.relation_id = relation_id;
            this.status = status;
        }

        public String getRelation_id() {
            return relation_id;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * 选择城市
     */
    public static class SelectCity {
        /**
         * The name and city number are fixed at construction.
         */
        private String Name;
        private String CityNO;
        public SelectCity(String Name, String cityNO) {
            this.Name = Name;
            this.CityNO = cityNO;

        }

        public String getName() {
            return Name;
        }

        public String getCityNO() {
            return CityNO;
        }
    }

    /**
     * 回到主页
     */
    public static class BackHome {


    }

    /**
     * 安装应用
     */
    public static class InstallApp {
    }
}
