/*
 * Robolectric tests of the orders tab of MainActivity, its five state tabs, and the order details,
 * cancel, reorder, refund and review screens. Orders are created through the app's own Api, then
 * brought to a state store-side by sending a notice or editing the live server Order objects.
 * Tests open the tab with openOrders, pick a state page with tab, find rows by order id through
 * ids and row, and read each row's state text and visible buttons before tapping them. The tall
 * screen qualifier keeps every listed order laid out, so findViewHolderForAdapterPosition finds a
 * holder for each. pick answers the review screen's picture picker with a bundled PNG offered as
 * several content Uris.
 */
package com.torbetro.psyciotherapy.room.fragment;

import static android.os.Looper.getMainLooper;
import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.tabs.TabLayout;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.ApplyRefundActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.activity.LookOrderCommentActivity;
import com.torbetro.psyciotherapy.room.activity.MainActivity;
import com.torbetro.psyciotherapy.room.activity.OrderCommentActivity;
import com.torbetro.psyciotherapy.room.activity.OrderDetailsActivity;
import com.torbetro.psyciotherapy.room.activity.RefundDetailsActivity;
import com.torbetro.psyciotherapy.room.activity.ShopDetailsActivity;
import com.torbetro.psyciotherapy.room.adapter.OrderStateAdapter;
import com.torbetro.psyciotherapy.room.bean.OrderListItem;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.DateUtil;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.BackendServer;

/** The orders tab, order details, cancel, order again, refunds and order reviews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2600dp") // tall enough that every order row is laid out
public class OrderJobsTest {

    /**
     * Indexes of the order tabs, used both for the TabLayout tab and for the matching page
     * fragment in tab().
     */
    private static final int ALL = 0, UNPAID = 1, USABLE = 2, DONE = 3, REFUNDED = 4;

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void tabsListTheOrdersOfTheirStateAndPullToRefreshReloads() throws Exception {
        BackendServer.User me = newUser("13940000035");
        // Created in this order, so the 全部 tab, which lists newest first, shows them reversed.
        String unpaid = order(me, "101", "1"), usable = order(me, "103", "7"), done = order(me, "104", "9");
        MainActivity main = openOrders();

        assertEquals(List.of(done, usable, unpaid), ids(tab(main, ALL)));
        assertEquals(List.of(unpaid), ids(tab(main, UNPAID)));
        assertEquals(List.of(usable), ids(tab(main, USABLE)));
        assertEquals(List.of(done), ids(tab(main, DONE)));

        // An order made after the lists loaded appears only after a pull-to-refresh, at the top.
        String later = order(me, "106", "7");
        RecyclerView all = tab(main, ALL);
        refresh(all);
        assertEquals(List.of(later, done, usable, unpaid), ids(all));
        assertEquals("深层补水护理", ((TextView) row(all, later).findViewById(R.id.servce_name)).getText().toString());
    }

    @Test
    public void orderRowOpensItsDetails() throws Exception {
        BackendServer.User me = newUser("13940000036");
        String id = order(me, "104", "9");
        MainActivity main = openOrders();
        tap(row(tab(main, ALL), id), R.id.onclick_ly);

        OrderDetailsActivity details = follow(main, OrderDetailsActivity.class);
        // Details load asynchronously, so the wait ends once the status shows completed.
        waitUntil("order details", () -> text(details, R.id.order_staus).equals("已完成"));
        BackendServer.Order o = serverOrder(me, id);
        assertEquals("贝贝母婴护理中心", text(details, R.id.shop_title));
        assertEquals("产后修复", text(details, R.id.servce_name));
        assertEquals("¥299.00", text(details, R.id.servce_pice));
        // Order number and time lines carry padding, hence trim(); the time is formatted by the
        // app's DateUtil from the server's created seconds.
        assertEquals("订单号：" + o.NO, text(details, R.id.order_num).trim());
        assertEquals("下单时间：" + DateUtil.timestampToDateStr(o.created), text(details, R.id.order_time).trim());
        assertEquals("订单总价：¥299.00", text(details, R.id.order_money).trim());
        assertEquals("购买手机号：13940000036", text(details, R.id.phone));
        assertEquals("再来一单", text(details, R.id.bt));
    }

    @Test
    public void cancelAnUnpaidOrder() throws Exception {
        BackendServer.User me = newUser("13940000037");
        String id = order(me, "101", "1");
        MainActivity main = openOrders();
        RecyclerView all = tab(main, ALL);
        tap(row(all, id), R.id.cance_order);

        // Cancelling first asks for confirmation; the right button confirms.
        assertEquals("您确定要取消当前订单么？", ((TextView) lastDialog().findViewById(R.id.dialog_confirm_message)).getText().toString());
        lastDialog().findViewById(R.id.dialog_confirm_right).performClick();
        waitUntil("cancel reply", () -> "取消成功".equals(lastToast()));
        // A cancelled unpaid order goes to Status 11 with a refund of 0.00, which the rows show as
        // cancelled rather than refunded.
        assertEquals("11", serverOrder(me, id).Status);
        assertEquals("0.00", serverOrder(me, id).Refund);
        // The list reloads after the cancel, so the wait needs both the refresh finished and the
        // row redrawn.
        waitUntil("row redrawn", () -> !refreshing(all) && state(row(all, id)).equals("订单已取消"));
        assertEquals("再来一单", buttons(row(all, id)));
    }

    @Test
    public void orderAgainOpensTheStore() throws Exception {
        BackendServer.User me = newUser("13940000038");
        String id = order(me, "106", "1");
        // Status 11 with no refund set gives the closed row whose only button is reorder.
        serverOrder(me, id).Status = "11"; // closed unpaid, nothing refunded
        MainActivity main = openOrders();
        tap(row(tab(main, ALL), id), R.id.again_bt);

        ShopDetailsActivity shop = follow(main, ShopDetailsActivity.class);
        // Reorder starts the store screen with the from extra set to agin, and the store's details
        // load from the server.
        assertEquals("agin", shop.getIntent().getStringExtra("from"));
        waitUntil("store info", () -> text(shop, R.id.shop_title).equals("悦颜美容会所"));
        assertEquals("详细地址：上海市浦东新区世纪大道100号", text(shop, R.id.shop_address));
    }

    @Test
    public void requestARefund() throws Exception {
        BackendServer.User me = newUser("13940000039");
        String id = order(me, "103", "7");
        MainActivity main = openOrders();
        tap(row(tab(main, USABLE), id), R.id.tuikuan_bt);

        ApplyRefundActivity apply = follow(main, ApplyRefundActivity.class);
        assertEquals("仁和中医馆", text(apply, R.id.shop_title));
        assertEquals("中医体质辨识", text(apply, R.id.servce_name));
        assertEquals("¥99.00", text(apply, R.id.money));
        View button = apply.findViewById(R.id.apply);
        // The apply button stays disabled until a reason box is ticked.
        assertFalse(button.isEnabled());
        ((CheckBox) apply.findViewById(R.id.check2)).performClick();
        assertTrue(button.isEnabled());
        button.performClick();
        waitUntil("refund reply", apply::isFinishing);
        assertEquals("退款成功", lastToast());

        // After a refund request the order is listed in 已退款, and its details show the pending
        // status with the amount paid.
        RefundDetailsActivity pending = refundDetails(main, id, "退款中");
        assertEquals("退款金额：¥99.00\n\n返回账号：微信\n\n到账时间：预计1-2个工作日到账", text(pending, R.id.refund_info));
    }

    @Test
    public void followARefundUntilItIsPaidBack() throws Exception {
        BackendServer.User me = newUser("13940000040");
        String id = order(me, "110", "7");
        Map<String, Object> m = new HashMap<>();
        m.put("orderId", id);
        // The refund is requested straight through the Api, then the server is notified that it
        // was paid back, so the details show it as done.
        Api.getDefault().orderRefund(SendData.getSendData(m, context())).execute().body().close();
        notice("refund", id);
        RefundDetailsActivity done = refundDetails(openOrders(), id, "退款成功");
        assertEquals("退款金额：¥300.00\n\n返回账号：微信\n\n到账时间：已到账", text(done, R.id.refund_info));
    }

    @Test
    public void reviewACompletedOrderWithStaffTagsAndFourPictures() throws Exception {
        BackendServer.User me = newUser("13940000041");
        String id = order(me, "101", "9");
        // Granting both permissions up front lets the add-picture tap open the picker at once.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity main = openOrders();
        RecyclerView done = tab(main, DONE);
        tap(row(done, id), R.id.comment_bt);

        OrderCommentActivity review = follow(main, OrderCommentActivity.class);
        assertEquals("仁和中医馆", text(review, R.id.shop_title));
        RecyclerView staff = review.findViewById(R.id.recyclerView), tags = review.findViewById(R.id.tagRecyclerView);
        // Three staff rows, the first being a no-choice entry, and five tags must be laid out
        // before tapping.
        waitUntil("staff and tags", () -> staff.getChildCount() == 3 && tags.getChildCount() == 5);
        assertEquals("暂不选择", ((TextView) staff.getChildAt(0).findViewById(R.id.teacher_name)).getText().toString());
        tap(staff.findViewHolderForAdapterPosition(1).itemView, R.id.onclick_ly); // 陈明
        tap(tags.findViewHolderForAdapterPosition(0).itemView, R.id.onclick_ly); // 专业
        tap(tags.findViewHolderForAdapterPosition(2).itemView, R.id.onclick_ly); // 环境好

        pick(review, 3, 3);
        // Three pictures are already held and the limit is four, so of two offered only one is
        // kept.
        pick(review, 2, 1); // one slot left: the picker keeps only one
        GridView pictures = review.findViewById(R.id.imgs_gv);
        assertEquals(4, pictures.getAdapter().getCount());
        click(review, R.id.upload_pic);
        assertEquals("最多选择4张图片", lastToast());

        click(review, R.id.sumbit);
        // Sending without a rating is refused before any upload.
        assertEquals("请填写评分", lastToast());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        type(review, R.id.comment_ct, "  手法专业，环境安静。 ");
        click(review, R.id.sumbit);
        waitUntil("review sent", review::isFinishing);

        assertEquals(1, serverOrder(me, id).is_comment);
        JSONObject saved = commentInfo(id);
        assertEquals("手法专业，环境安静。", saved.getString("content"));
        assertEquals(4.0, saved.getDouble("score"), 0);
        // Chosen tags are sent joined with a vertical bar, in list order: positions 0 and 2 give
        // the first and third tag names.
        assertEquals("专业|环境好", saved.getString("tag"));
        assertEquals("陈明", saved.getString("EmployeeName"));
        // Each picked picture is uploaded first, so the saved review holds four server upload
        // addresses.
        assertEquals(4, saved.getJSONArray("img_url").length());
        for (int i = 0; i < 4; i++) {
            assertTrue(saved.getJSONArray("img_url").getString(i).startsWith(SERVER.baseUrl() + "/uploads/"));
        }
        // Back on the list the row shows the reviewed state with only the view-review button.
        assertEquals("已评价", state(row(done, id)));
        assertEquals("查看评价", buttons(row(done, id)));
    }

    @Test
    public void seeMyReview() throws Exception {
        BackendServer.User me = newUser("13940000042");
        String id = order(me, "101", "9");
        Map<String, Object> m = new HashMap<>();
        m.put("orderId", id);
        m.put("content", "很耐心");
        m.put("score", "5.0");
        m.put("tag", "1,2");
        m.put("img_url", SERVER.baseUrl() + "/uploads/post1.png");
        m.put("employee_id", "202");
        // The review is sent directly with tag ids 1,2 and an employee id, so the review screen
        // must turn these into tag and staff names.
        Api.getDefault().orderComment(SendData.getSendData(m, context())).execute().body().close();
        MainActivity main = openOrders();
        tap(row(tab(main, DONE), id), R.id.look_comment_bt);

        LookOrderCommentActivity look = follow(main, LookOrderCommentActivity.class);
        waitUntil("review", () -> text(look, R.id.comment_ct).equals("很耐心"));
        assertEquals("仁和中医馆", text(look, R.id.shop_title));
        assertEquals(5f, ((RatingBar) look.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("刘芳", text(look, R.id.teacher_name));
        RecyclerView tags = look.findViewById(R.id.tagRecyclerView);
        assertEquals(2, tags.getAdapter().getItemCount());
        // Idling lets the tag list lay out its rows before getChildAt reads them.
        shadowOf(getMainLooper()).idle();
        assertEquals("专业", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_tv)).getText().toString());
        assertEquals("耐心", ((TextView) tags.getChildAt(1).findViewById(R.id.tag_tv)).getText().toString());
        assertEquals(1, ((GridView) look.findViewById(R.id.imgs_gv)).getAdapter().getCount());
        click(look, R.id.close);
        assertTrue(look.isFinishing());
    }

    /** OrderStateAdapter: state text and buttons for each state, the 15-minute countdown, and the tab filters. */
    @Test
    public void rowsShowTheStateTextAndButtonsOfEachState() throws Exception {
        BackendServer.User me = newUser("13940000043");
        String unpaid = order(me, "101", "1"), usable = order(me, "102", "7"), done = order(me, "103", "9");
        String reviewed = order(me, "104", "9"), closed = order(me, "105", "1"), refunded = order(me, "106", "7");
        serverOrder(me, reviewed).is_comment = 1;
        serverOrder(me, closed).Status = "11";
        serverOrder(me, refunded).Status = "11";
        serverOrder(me, refunded).Refund = "238.00";
        MainActivity main = launch(MainActivity.class);
        // Set after launch and just before the tab loads, so the order is 780 s old at load and
        // 120 s of the 900 s payment window remain, shown as 02分00 or 01分5x.
        serverOrder(me, unpaid).created = System.currentTimeMillis() / 1000 - 780; // 2 minutes left to pay
        ordersTab(main);
        RecyclerView all = tab(main, ALL);

        String countdown = ((TextView) row(all, unpaid).findViewById(R.id.count_down_tv)).getText().toString();
        assertTrue(countdown, countdown.matches("0[12]分\\d\\d秒后自动取消"));
        // A rebind (scrolling, another row's countdown ending) goes on from the time left.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        all.getAdapter().notifyDataSetChanged();
        countdown = ((TextView) row(all, unpaid).findViewById(R.id.count_down_tv)).getText().toString();
        assertTrue(countdown, countdown.matches("(00分[45]\\d|01分00)秒后自动取消"));
        assertEquals("待付款", state(row(all, unpaid)));
        assertEquals("取消订单,继续支付", buttons(row(all, unpaid)));
        assertEquals("可使用", state(row(all, usable)));
        assertEquals("申请退款", buttons(row(all, usable)));
        assertEquals("已完成", state(row(all, done)));
        assertEquals("去评价", buttons(row(all, done)));
        assertEquals("已评价", state(row(all, reviewed)));
        assertEquals("查看评价", buttons(row(all, reviewed)));
        assertEquals("订单已取消", state(row(all, closed)));
        assertEquals("再来一单", buttons(row(all, closed)));
        assertEquals("已退款", state(row(all, refunded)));
        assertEquals("退款详情", buttons(row(all, refunded)));

        // Only the unpaid order shows in 待付款, and only the one with a refund in 已退款.
        assertEquals(List.of(unpaid), ids(tab(main, UNPAID)));
        assertEquals(List.of(refunded), ids(tab(main, REFUNDED)));

        all = tab(main, ALL);
        // Another 121 s takes the order past its 900 s, so its row turns into a cancelled one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("订单已取消", state(row(all, unpaid)));
        assertEquals("再来一单", buttons(row(all, unpaid)));
    }

    /** An order listed in the second it was made (as right after buying) has all 900 s left: unpaid, in 全部 and 待付款. */
    @Test
    public void anOrderListedInTheSecondItWasMadeIsUnpaid() throws Exception {
        BackendServer.User me = newUser("13940000045");
        MainActivity main = openOrders();
        RecyclerView all = tab(main, ALL), unpaid = tab(main, UNPAID);
        // Busy-waits until the wall clock is in the first 200 ms of a second, so creating and
        // listing fall in the same second and the order is 0 s old.
        while (System.currentTimeMillis() % 1000 > 200) {
            Thread.sleep(5); // early in a second, so that the order is made and listed within it
        }
        String id = newOrder("101");
        refresh(all);
        refresh(unpaid);

        assertEquals("待付款", state(row(all, id)));
        assertEquals("取消订单,继续支付", buttons(row(all, id)));
        String countdown = ((TextView) row(all, id).findViewById(R.id.count_down_tv)).getText().toString();
        // At 0 s old the whole 900 s remains, read as 15分00 or 14分5x.
        assertTrue(countdown, countdown.matches("1[45]分\\d\\d秒后自动取消"));
        assertEquals(List.of(id), ids(unpaid));
    }

    /** A reply with code 1000 (session gone on the server): token removed, only the 全部 tab opens Login, message shown. */
    @Test
    public void expiredSessionOnTheOrderListLeadsToLogin() throws Exception {
        newUser("13940000044");
        MainActivity main = openOrders();
        RecyclerView all = tab(main, ALL);
        // Logging out through the Api ends the session server-side while the phone still holds its
        // token, so the next list load gets code 1000.
        Api.getDefault().loginout(SendData.getSendData(new HashMap<>(), context())).execute().body().close();

        refresh(all);
        assertEquals("", SPUtils.get(context(), "token", ""));
        assertEquals("请先登录", lastToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        int toasts = ShadowToast.shownToastCount();
        // The second tab's first load gets the same reply and shows the message once more, but
        // starts no second login screen.
        tab(main, USABLE); // its first load gets the same reply
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("请先登录", lastToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** 已退款 pages on by the server's page size: a full page of 20 closed orders with nothing refunded does not end it. */
    @Test
    public void refundedTabLoadsPastAFullPageWithoutRefunds() throws Exception {
        BackendServer.User me = newUser("13940000046");
        // Made first, so newest-first it comes after the 20 newer closed orders, which fill the
        // first page of 20; only a second page request finds it.
        String refunded = order(me, "103", "7");
        serverOrder(me, refunded).Status = "11";
        serverOrder(me, refunded).Refund = "99.00";
        for (int i = 0; i < 20; i++) {
            serverOrder(me, newOrder("101")).Status = "11"; // cancelled unpaid, nothing refunded
        }
        RecyclerView list = tab(openOrders(), REFUNDED);
        waitUntil("the second page", () -> ids(list).equals(List.of(refunded)));
    }

    /** The orders screen's view made again (detached and attached): five tabs over its own pages, which still list. */
    @Test
    public void ordersViewMadeAgainKeepsItsFiveTabs() throws Exception {
        BackendServer.User me = newUser("13940000047");
        String done = order(me, "104", "9");
        MainActivity main = openOrders();
        OrderFragment orders = orders(main);
        // Detaching and attaching the fragment destroys and rebuilds its view, which must again
        // hold five tabs over five child pages.
        main.getSupportFragmentManager().beginTransaction().detach(orders).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(orders).commitNow();

        assertEquals(5, ((TabLayout) main.findViewById(R.id.mtablyout)).getTabCount());
        assertEquals(5, orders.getChildFragmentManager().getFragments().size());
        assertEquals(List.of(done), ids(tab(main, DONE)));
    }

    /** A picture upload refused (the session ended meanwhile): the reason shows and the loading dialog closes. */
    @Test
    public void refusedPictureUploadClosesTheLoadingDialog() throws Exception {
        BackendServer.User me = newUser("13940000048");
        String id = order(me, "101", "9");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity main = openOrders();
        tap(row(tab(main, DONE), id), R.id.comment_bt);
        OrderCommentActivity review = follow(main, OrderCommentActivity.class);
        RecyclerView tags = review.findViewById(R.id.tagRecyclerView);
        waitUntil("staff and tags", () -> tags.getChildCount() == 5);
        pick(review, 1, 1);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(5);
        type(review, R.id.comment_ct, "很好");
        // The session ends after the picture is picked, so the upload made on submit is refused.
        Api.getDefault().loginout(SendData.getSendData(new HashMap<>(), context())).execute().body().close();

        click(review, R.id.sumbit);
        waitUntil("upload refused", () -> "请先登录".equals(lastToast()));
        // The loading dialog must close on the refusal, and the order stays unreviewed.
        assertFalse(lastDialog().isShowing());
        assertEquals(0, serverOrder(me, id).is_comment);
    }

    // ------------------------------------------------------------------ helpers

    /** Creates an order through the app's Api code, aged a few seconds, then brought to the given state store-side. */
    private static String order(BackendServer.User me, String productId, String status) throws Exception {
        // Every order is aged 5 s; status 1 stays unpaid, any other status gets a pay notice, and
        // 9 is then set directly: ("101","9") pays and then completes.
        String id = newOrder(productId);
        serverOrder(me, id).created -= 5;
        if (!status.equals("1")) {
            notice("pay", id);
        }
        if (status.equals("9")) {
            serverOrder(me, id).Status = "9";
        }
        return id;
    }

    /** Creates an unpaid order through the app's Api code. */
    private static String newOrder(String productId) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("productId", productId);
        // The order id is read from the data object of the createOrder reply.
        String body = Api.getDefault().createOrder(SendData.getSendData(m, context())).execute().body().string();
        return new JSONObject(body).getJSONObject("data").getString("orderId");
    }

    private static BackendServer.Order serverOrder(BackendServer.User me, String id) {
        // Returns the server's live Order object, so a test's field edits change what the server
        // replies; an unknown id fails the test.
        for (BackendServer.Order o : SERVER.ordersOf(me.userId)) {
            if (o.Id.equals(id)) {
                return o;
            }
        }
        throw new AssertionError("no order " + id);
    }

    private static JSONObject commentInfo(String orderId) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("orderId", orderId);
        // The review is read back through the Api and its data object returned.
        String body = Api.getDefault().getOrderCommentInfo(SendData.getSendData(m, context())).execute().body().string();
        return new JSONObject(body).getJSONObject("data");
    }

    /** Main screen → 订单 tab (logged in). */
    private static MainActivity openOrders() {
        return ordersTab(launch(MainActivity.class));
    }

    private static MainActivity ordersTab(MainActivity main) {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Taps the tab and returns its list once its orders have arrived. */
    private static RecyclerView tab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.mtablyout);
        // Taps the tab, then takes the page fragment with the same index and waits until its
        // loading view is gone.
        tabs.getTabAt(index).view.performClick();
        shadowOf(getMainLooper()).idle();
        OrderFragment orders = orders(main);
        OrderStateFragment[] states = {orders.getOrderStateFragment1(), orders.getOrderStateFragment2(),
                orders.getOrderStateFragment3(), orders.getOrderStateFragment4(), orders.getOrderStateFragment5()};
        View page = states[index].getView();
        waitUntil("orders of tab " + index, () -> page.findViewById(R.id.loading_ly).getVisibility() == View.GONE);
        return page.findViewById(R.id.recyclerView);
    }

    /**
     * Returns the last OrderFragment in the main fragment manager, or null if there is none.
     */
    private static OrderFragment orders(MainActivity main) {
        OrderFragment orders = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderFragment) {
                orders = (OrderFragment) f;
            }
        }
        return orders;
    }

    /** The order's row in 已退款 (已退款, 退款详情) opens its refund details; returns them once they show the status. */
    private static RefundDetailsActivity refundDetails(MainActivity main, String id, String status) {
        RecyclerView refunded = tab(main, REFUNDED);
        // The row must show the refunded state with only the refund-details button before it is
        // tapped.
        assertEquals("已退款", state(row(refunded, id)));
        assertEquals("退款详情", buttons(row(refunded, id)));
        tap(row(refunded, id), R.id.look_tuikuan);
        RefundDetailsActivity details = follow(main, RefundDetailsActivity.class);
        waitUntil("refund info", () -> text(details, R.id.refund_status).equals(status));
        return details;
    }

    /** Pull-to-refresh through the refresh layout's listener path, waiting for the reply. */
    private static void refresh(RecyclerView list) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        ((com.scwang.smartrefresh.layout.SmartRefreshLayout) layout).autoRefresh();
        waitUntil("refresh", () -> !layout.isRefreshing());
    }

    private static boolean refreshing(RecyclerView list) {
        return ((SwipeRefreshLayout) list.getParent()).isRefreshing();
    }

    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // A hidden list counts as empty; otherwise ids come from the adapter's data, not from
        // laid-out rows.
        if (list.getVisibility() == View.VISIBLE) {
            for (OrderListItem.DataBean item : ((OrderStateAdapter) list.getAdapter()).getData()) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    private static View row(RecyclerView list, String orderId) {
        // Idles first so pending list updates are applied; the order must be listed or the test
        // fails.
        shadowOf(getMainLooper()).idle();
        int position = ids(list).indexOf(orderId);
        assertTrue("order " + orderId + " listed", position >= 0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String state(View row) {
        return ((TextView) row.findViewById(R.id.right_state_tv)).getText().toString();
    }

    /** Texts of the row's visible action buttons, in layout order. */
    private static String buttons(View row) {
        // The button ids are checked in this fixed order and visible texts joined by commas, e.g.
        // 取消订单,继续支付 for an unpaid row.
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.cance_order, R.id.tuikuan_bt, R.id.look_tuikuan, R.id.look_comment_bt,
                R.id.comment_bt, R.id.again_bt, R.id.pay_bt}) {
            TextView b = row.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) {
                shown.add(b.getText().toString());
            }
        }
        return String.join(",", shown);
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Taps the add-picture button and plays the system picker: offers {@code offered} images as content Uris and
     * checks that the screen then shows {@code added} more.
     */
    private static void pick(OrderCommentActivity review, int offered, int added) throws Exception {
        GridView pictures = review.findViewById(R.id.imgs_gv);
        int before = pictures.getAdapter().getCount();
        click(review, R.id.upload_pic);
        Intent request = null;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(review).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_GET_CONTENT.equals(started.intent.getAction())) {
                request = started.intent;
            }
        }
        assertNotNull("picker opened", request);
        assertEquals("image/*", request.getType());
        byte[] png;
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/uploads/post1.png")) {
            png = in.readAllBytes();
        }
        ClipData clip = null;
        for (int i = 0; i < offered; i++) {
            // Uris include the picture count before the pick and the offer index (before 3, second
            // offer gives 3_1), so repeated picks never reuse a Uri.
            Uri uri = Uri.parse("content://media.test/images/" + before + "_" + i);
            shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
            if (clip == null) {
                // The first Uri creates the ClipData and the rest are added to it, as a
                // multi-select picker returns them.
                clip = ClipData.newRawUri("", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(review).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
        // The grid must grow by exactly the number the screen keeps, which can be fewer than
        // offered.
        assertEquals(before + added, pictures.getAdapter().getCount());
    }
}
