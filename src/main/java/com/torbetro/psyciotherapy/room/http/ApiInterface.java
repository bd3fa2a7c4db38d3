/*
 * Declares the app's server endpoints as a Retrofit service interface. Every method is a
 * form-encoded POST whose only field is named data, so callers pass one prepared string, such as
 * the one SendData.getSendData builds, rather than separate parameters. Each method returns a
 * Call<ResponseBody> and leaves JSON parsing to the caller. Nothing is sent until the Call is
 * executed or enqueued. Api.getDefault turns this interface into a live implementation.
 */
package com.torbetro.psyciotherapy.room.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit reads each method's annotations to build the request. A path with a leading slash
 * replaces any path in the base URL, while a path without one is appended to it.
 */
public interface ApiInterface {

    /**
     * 登录相关接口
     *
     */

    //登录发送验证码
    @FormUrlEncoded
    @POST("/api/User/loginSendCode")
    Call<ResponseBody> loginSendCode(@Field("data") String data);

    //验证码登录
    @FormUrlEncoded
    @POST("/api/user/loginByPhoneAndVcode")
    Call<ResponseBody> loginByPhoneAndVcode(@Field("data") String data);

    //密码登录/
    @FormUrlEncoded
    @POST("/api/User/loginByPhoneAndPassword")
    Call<ResponseBody> loginByPhoneAndPassword(@Field("data") String data);

    //忘记密码/
    @FormUrlEncoded
    @POST("/api/user/modifyPwd")
    Call<ResponseBody> modifyPwd(@Field("data") String data);

    //注册判断验证码/
    @FormUrlEncoded
    @POST("/api/User/verifyCode")
    Call<ResponseBody> verifyCode(@Field("data") String data);

    //注册/
    @FormUrlEncoded
    @POST("/api/User/register")
    Call<ResponseBody> register(@Field("data") String data);



    //发送验证码
    @FormUrlEncoded
    @POST("/api/User/sendCode")
    Call<ResponseBody> sendCode(@Field("data") String data);



    //获取点赞精选列表
    @FormUrlEncoded
    @POST("/api/selected/selectedList")
    Call<ResponseBody> selectedList(@Field("data") String data);

    //用户点赞
    @FormUrlEncoded
    @POST("/api/selected/userFabulous")
    Call<ResponseBody> userFabulous(@Field("data") String data);

    //我的页面获取个人信息
    @FormUrlEncoded
    @POST("/api/User/getMyInfo")
    Call<ResponseBody> getMyInfo(@Field("data") String data);


    //退出的时候
    @FormUrlEncoded
    @POST("/api/User/loginout")
    Call<ResponseBody> loginout(@Field("data") String data);


    //注销
    @FormUrlEncoded
    @POST("/api/User/cancellation")
    Call<ResponseBody> cancellation(@Field("data") String data);

    /**
     * Banner request under the Index path. Path segments are sent exactly as written, so mixed
     * casing such as Index and index, or User and user, reaches the server unchanged.
     */
    @FormUrlEncoded
    @POST("/api/Index/getBanner")
    Call<ResponseBody> getBanner(@Field("data") String data);

    //首页 版本更新
    @FormUrlEncoded
    @POST("/api/index/getEdition")
    Call<ResponseBody> getEdition(@Field("data") String data);


    //获取精选详情
    @FormUrlEncoded
    @POST("/api/selected/selectedCommentList")
    Call<ResponseBody> selectedCommentList(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/index/classification")
    Call<ResponseBody> classification(@Field("data") String data);

    //添加评论接口
    @FormUrlEncoded
    @POST("/api/selected/addSelectedComment")
    Call<ResponseBody> addSelectedComment(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/User/modify")
    Call<ResponseBody> modify(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/User/feedback")
    Call<ResponseBody> feedback(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/User/editMyInfo")
    Call<ResponseBody> editMyInfo(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/index/indexProduct")
    Call<ResponseBody> indexProduct(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/Employee/getEmployeeList")
    Call<ResponseBody> getEmployeeList(@Field("data") String data);


    @FormUrlEncoded
    @POST("/api/Product/getProductList")
    Call<ResponseBody> getProductList(@Field("data") String data);

    //app端获取门店公共信息接口
    @FormUrlEncoded
    @POST("/api/Store/getStoreInfo")
    Call<ResponseBody> getStoreInfo(@Field("data") String data);

    /**
     * Order creation. The order list, detail, cancel, refund and comment endpoints that follow
     * share the Order path prefix.
     */
    @FormUrlEncoded
    @POST("/api/Order/createOrder")
    Call<ResponseBody> createOrder(@Field("data") String data);

    //获取门店列表
    @FormUrlEncoded
    @POST("/api/store/getStoreList")
    Call<ResponseBody> getStoreList(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/Order/getOrderList")
    Call<ResponseBody> getOrderList(@Field("data") String data);

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path
     * rather than from the host root.
     */
    @FormUrlEncoded
    @POST("api/Order/getOrder")
    Call<ResponseBody> getOrder(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/Order/cancelOrder")
    Call<ResponseBody> cancelOrder(@Field("data") String data);

    //    获取支付参数
    @FormUrlEncoded
    @POST("/api/Order/appPayment")
    Call<ResponseBody> appPayment(@Field("data") String data);

    //    获取支付参数
    @FormUrlEncoded
    @POST("/api/order/continuePayment")
    Call<ResponseBody> continuePayment(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/index/position")
    Call<ResponseBody> position(@Field("data") String data);

    /**
     * Requests a refund for an order. getOrderRefundInfo below reads refund details from a
     * separate endpoint.
     */
    @FormUrlEncoded
    @POST("/api/Order/orderRefund")
    Call<ResponseBody> orderRefund(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/Order/getOrderRefundInfo")
    Call<ResponseBody> getOrderRefundInfo(@Field("data") String data);


    @FormUrlEncoded
    @POST("/api/Product/getCommentTag")
    Call<ResponseBody> getCommentTag(@Field("data") String data);

    /**
     * Submits an order comment. getCommentTag above sits on the Product path, while
     * getOrderCommentInfo below reads the comment back.
     */
    @FormUrlEncoded
    @POST("/api/Order/orderComment")
    Call<ResponseBody> orderComment(@Field("data") String data);

    @FormUrlEncoded
    @POST("/api/Order/getOrderCommentInfo")
    Call<ResponseBody> getOrderCommentInfo(@Field("data") String data);

//    产品评论区服务接口
    @FormUrlEncoded
    @POST("/api/Product/getProductCommentList")
    Call<ResponseBody> getProductCommentList(@Field("data") String data);
}
