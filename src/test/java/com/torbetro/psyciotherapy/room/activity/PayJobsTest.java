package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.fragment.ChooseToShopTimeFragment;
import com.torbetro.psyciotherapy.room.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

/** Buying a service, paying it with Alipay or WeChat, the result screen, and choosing a visit time. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    private ShopDetailsActivity shop;
    private BackendServer.User user;

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /** A store's buy button opens the order form, filled from the unpaid order the server created. */
    @Test
    public void buyButtonCreatesUnpaidOrder() throws Exception {
        AffirmOrderActivity affirm = buy("13930000111");
        assertEquals("仁和中医馆", text(affirm, R.id.shop_title));
        assertEquals("中医推拿", text(affirm, R.id.servce_name));
        assertEquals("服务时间：60分钟", text(affirm, R.id.time));
        assertEquals("¥168.00", text(affirm, R.id.money));
        assertEquals("¥168.00", text(affirm, R.id.pay_money));
        BackendServer.Order order = onlyOrder();
        assertEquals("101", order.productId);
        assertEquals("1", order.Status);

        click(affirm, R.id.affirm);
        assertEquals("请选择一个支付方式", lastToast());
        CheckBox alipay = affirm.findViewById(R.id.zhofibao_check), wechat = affirm.findViewById(R.id.weixi_check);
        alipay.setChecked(true);
        wechat.setChecked(true);
        assertFalse(alipay.isChecked());
    }

    /** Login gate: logged out, the buy button opens LoginActivity instead of the order form. */
    @Test
    public void loggedOutBuyOpensLogin() {
        shop = store();
        serviceRow(0).findViewById(R.id.re_bt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The real Alipay SDK cannot pay here: the app reports the failure and the order stays unpaid. Once the payment
     * service's notice has reached the server, Alipay's success result makes the app show the paid order.
     */
    @Test
    public void alipayFailureLeavesOrderUnpaidAndSuccessShowsPaidOrder() throws Exception {
        AffirmOrderActivity affirm = buy("13930000112");
        ((CheckBox) affirm.findViewById(R.id.zhofibao_check)).setChecked(true);
        click(affirm, R.id.affirm);
        waitUntil("Alipay result", () -> lastToast() != null && lastToast().startsWith("支付失败："));
        assertEquals("1", onlyOrder().Status);
        assertEquals("支付宝", onlyOrder().payType);
        assertNull(shadowOf(affirm).getNextStartedActivity());

        notice("pay", onlyOrder().Id);
        alipayResult(affirm, "9000");
        PayResultActivity result = resultOf(affirm);
        assertEquals("支付成功", text(result, R.id.pay_tv_tag));
    }

    /** Alipay result codes: 6001 cancelled, 6002 network, other codes failed; 9000 on an unpaid order shows failure. */
    @Test
    public void alipayResultCodes() throws Exception {
        AffirmOrderActivity affirm = buy("13930000113");
        alipayResult(affirm, "6001");
        assertEquals("支付已取消", lastToast());
        alipayResult(affirm, "6002");
        assertEquals("网络连接异常，请检查网络后重试", lastToast());
        alipayResult(affirm, "4000");
        assertEquals("支付失败：4000", lastToast());
        assertNull(shadowOf(affirm).getNextStartedActivity());

        alipayResult(affirm, "9000");
        PayResultActivity result = resultOf(affirm);
        assertEquals("1", result.getIntent().getStringExtra("Status"));
        assertEquals("购买失败status:1", lastToast());
    }

    /**
     * Without WeChat the app says so. With WeChat, the app hands it the server's pay request; WeChat reports back
     * through WXPayEntryActivity: a cancel is shown as such, a payment (notice sent) opens the paid result.
     */
    @Test
    public void wechatPayCancelThenSuccess() throws Exception {
        AffirmOrderActivity affirm = buy("13930000114");
        ((CheckBox) affirm.findViewById(R.id.weixi_check)).setChecked(true);
        click(affirm, R.id.affirm);
        assertEquals("检测您还没有安装微信", lastToast());
        assertEquals("", onlyOrder().payType);

        installWeChat();
        click(affirm, R.id.affirm);
        waitUntil("WeChat opened", () -> "微信".equals(onlyOrder().payType) && startedByApp() != null);
        Intent toWeChat = startedByApp();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertTrue(toWeChat.getStringExtra("_wxapi_payreq_prepayid").startsWith("wx" + onlyOrder().NO));

        weChatReturns(-2);
        assertEquals("支付已取消", lastToast());
        assertNull(shadowOf(affirm).getNextStartedActivity());
        assertEquals("1", onlyOrder().Status);

        notice("pay", onlyOrder().Id);
        weChatReturns(0);
        PayResultActivity result = resultOf(affirm);
        assertEquals("7", result.getIntent().getStringExtra("Status"));
        assertEquals("7", onlyOrder().Status);
    }

    /** Offline, the pay request gets no answer from the server: the error shows and the loading dialog closes. */
    @Test
    public void payRequestWithoutNetworkClosesTheLoadingDialog() throws Exception {
        AffirmOrderActivity affirm = buy("13930000117");
        ((CheckBox) affirm.findViewById(R.id.zhofibao_check)).setChecked(true);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(affirm, R.id.affirm);
        waitUntil("pay reply", () -> "服务器响应异常".equals(lastToast()));
        assertFalse(lastDialog().isShowing());
        assertEquals("", onlyOrder().payType);
    }

    /** "去支付" on an unpaid order reopens the order form for that order (no new order) with its service time. */
    @Test
    public void resumePayingUnpaidOrder() throws Exception {
        buy("13930000115");
        Intent intent = new Intent(context(), OrderDetailsActivity.class);
        intent.putExtra("orderId", onlyOrder().Id);
        OrderDetailsActivity details = launch(OrderDetailsActivity.class, intent);
        waitUntil("order details", () -> text(details, R.id.bt).equals("去支付"));
        click(details, R.id.bt);
        AffirmOrderActivity affirm = follow(details, AffirmOrderActivity.class);
        assertEquals("aginPay", affirm.getIntent().getStringExtra("form"));
        waitUntil("service time", () -> text(affirm, R.id.time).equals("服务时间：60分钟"));
        assertEquals("仁和中医馆", text(affirm, R.id.shop_title));
        assertEquals("中医推拿", text(affirm, R.id.servce_name));
        assertEquals("¥168.00", text(affirm, R.id.pay_money));
        assertEquals(1, SERVER.ordersOf(user.userId).size());
    }

    /**
     * An unpaid result shows 支付失败 and 继续支付 returns to the order form; a paid one shows 支付成功, 查看订单 opens
     * the order, 返回首页 closes the order form and the store.
     */
    @Test
    public void payResultButtons() throws Exception {
        AffirmOrderActivity affirm = buy("13930000116");
        alipayResult(affirm, "9000");
        PayResultActivity failed = resultOf(affirm);
        assertEquals("支付失败", text(failed, R.id.pay_tv_tag));
        assertEquals("返回首页", text(failed, R.id.right_bt));
        assertEquals("继续支付", text(failed, R.id.left_bt));
        click(failed, R.id.left_bt);
        assertTrue(failed.isFinishing());
        assertFalse(affirm.isFinishing());

        notice("pay", onlyOrder().Id);
        alipayResult(affirm, "9000");
        PayResultActivity paid = resultOf(affirm);
        assertEquals("支付成功", text(paid, R.id.pay_tv_tag));
        assertEquals("查看订单", text(paid, R.id.right_bt));
        click(paid, R.id.right_bt);
        assertEquals(onlyOrder().Id, follow(paid, OrderDetailsActivity.class).getIntent().getStringExtra("orderId"));
        assertEquals("返回首页", text(paid, R.id.left_bt));
        click(paid, R.id.left_bt);
        assertTrue(paid.isFinishing());
        assertTrue(affirm.isFinishing());
        assertTrue(shop.isFinishing());
    }

    /** Seven day tabs from tomorrow; tapping a slot marks it, and a slot on another day clears the first. */
    @Test
    public void chooseVisitTime() {
        ChooseToShopTimeActivity activity = launch(ChooseToShopTimeActivity.class);
        ViewPager days = activity.findViewById(R.id.viewpager);
        assertEquals(7, days.getAdapter().getCount());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        assertTrue(days.getAdapter().getPageTitle(0).toString()
                .startsWith(String.format("%02d.%02d\n", tomorrow.getMonthValue(), tomorrow.getDayOfMonth())));

        FragmentPagerAdapter pages = (FragmentPagerAdapter) days.getAdapter();
        RecyclerView first = slots(pages.getItem(0)), second = slots(pages.getItem(1));
        assertEquals("09:00", ((TextView) first.getChildAt(0).findViewById(R.id.time)).getText().toString());
        first.getChildAt(2).findViewById(R.id.onclick_ly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selected(first.getChildAt(2)));
        assertFalse(selected(first.getChildAt(0)));

        days.setCurrentItem(1);
        second.getChildAt(1).findViewById(R.id.onclick_ly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selected(second.getChildAt(1)));
        assertFalse(selected(first.getChildAt(2)));
    }

    // ------------------------------------------------------------------ helpers

    /** Store 11 opened as the Home recommendation opens it. */
    private ShopDetailsActivity store() {
        Intent intent = new Intent(context(), ShopDetailsActivity.class);
        intent.putExtra("Id", "11");
        intent.putExtra("from", "home");
        return launch(ShopDetailsActivity.class, intent);
    }

    private View serviceRow(int index) {
        RecyclerView services = shop.findViewById(R.id.servceRecyclerView);
        waitUntil("services", () -> services.getChildCount() > index);
        return services.getChildAt(index);
    }

    /** A new account taps the buy button of service 101 in its store; returns the order form once the order exists. */
    private AffirmOrderActivity buy(String phone) throws Exception {
        user = newUser(phone);
        shop = store();
        serviceRow(0).findViewById(R.id.re_bt).performClick();
        AffirmOrderActivity affirm = follow(shop, AffirmOrderActivity.class);
        waitUntil("order created", () -> !text(affirm, R.id.shop_title).isEmpty());
        return affirm;
    }

    private BackendServer.Order onlyOrder() {
        List<BackendServer.Order> orders = SERVER.ordersOf(user.userId);
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    /** Alipay's part: the result map PayTask hands back, delivered to the app's result handler as the SDK thread does. */
    private static void alipayResult(AffirmOrderActivity affirm, String status) throws Exception {
        Field field = AffirmOrderActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Message.obtain((Handler) field.get(affirm), 1, Collections.singletonMap("resultStatus", status)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result screen the order form opens after asking the server for the order. */
    private static PayResultActivity resultOf(AffirmOrderActivity affirm) {
        waitUntil("pay result", () -> shadowOf(affirm).peekNextStartedActivity() != null);
        return follow(affirm, PayResultActivity.class);
    }

    /** A WeChat app on the device, as the WeChat SDK looks for it. */
    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(context().getPackageManager()).installPackage(weChat);
    }

    private static Intent startedByApp() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** WeChat's part: it opens the app's WXPayEntryActivity with its pay response, through the WeChat SDK's channel. */
    private static void weChatReturns(int errCode) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(context(), args));
        Activity entry = launch(WXPayEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(entry.isFinishing());
    }

    private static RecyclerView slots(Fragment day) {
        RecyclerView list = day.getView().findViewById(R.id.recyclerView);
        assertTrue(day instanceof ChooseToShopTimeFragment);
        return list;
    }

    private static boolean selected(View slot) {
        int white = slot.getResources().getColor(R.color.white);
        return ((TextView) slot.findViewById(R.id.time)).getCurrentTextColor() == white;
    }
}
