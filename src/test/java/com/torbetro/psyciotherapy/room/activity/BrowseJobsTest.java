/*
 * Browses Home, city selection, category store lists, store pages, all-services and all-reviews
 * lists and staff profiles, filled by the seed data of the in-JVM BackendServer, and checks the
 * texts their rows show. column and row read only the rows a RecyclerView has currently laid out,
 * so the tests scroll a list before reading rows further down. openHome and openStore poll until
 * their network-filled lists have rows before returning. category rebuilds the intent that Home's
 * 中医 shortcut sends, so a store list can be opened directly for any city code.
 */
package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static com.torbetro.psyciotherapy.room.StartApp.visibleTexts;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Browsing Home, cities, categories, stores, services, reviews and staff, as the seed data fills them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    private static final String STORE_11_REVIEW = "陈医生手法很专业，做完肩膀轻松多了。";
    private static final String STORE_11_REVIEW_2 = "环境安静，推拿力度合适。";

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void homeFeedLoadsPagesUntilAnEmptyOneAndPullToRefreshReloads() {
        MainActivity main = openHome();
        RecyclerView feed = main.findViewById(R.id.moreRecycclerView);
        PullRefreshAdapter<?> adapter = (PullRefreshAdapter<?>) feed.getAdapter();
        // Page 0 of the feed holds 20 posts.
        assertEquals(20, adapter.getData().size());
        // Position 0 is the header row, so the first post sits at position 1.
        feed.scrollToPosition(1);
        waitUntil("the first post", () -> column(feed, R.id.title_tv).contains("今天聊聊焦虑：三个小练习帮你放松"));
        // get(0) is the first shown row that has a teacher_name view, here the first post.
        assertEquals("张老师", column(feed, R.id.teacher_name).get(0));

        // Scrolling to the footer: page 1 holds the last 2 posts, a short page, yet paging goes on to the empty page 2.
        waitUntil("the end of the feed", () -> {
            // Scrolling again on each poll reaches the footer of every newly appended page, which
            // loads the next page, until the footer reads 没有更多数据了.
            feed.scrollToPosition(adapter.getItemCount() - 1);
            return visibleTexts(feed).contains("没有更多数据了");
        });
        // 20 posts from page 0 plus the 2 of page 1.
        assertEquals(22, adapter.getData().size());
        assertTrue(visibleTexts(feed).contains("二胎家庭如何照顾大宝的情绪"));
        // Paging stopped at index 2, the empty page that ended the feed.
        assertEquals(2, adapter.getPageIndex());

        feed.scrollToPosition(0);
        // bannerView is part of the header row, so it is found only once the top of the feed is
        // laid out again.
        waitUntil("top of the feed", () -> feed.findViewById(R.id.bannerView) != null);
        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        // A refresh replaces the appended pages with page 0 alone: 20 posts again and the page
        // index back to 0.
        waitUntil("reloaded feed", () -> adapter.getData().size() == 20 && !refresh.isRefreshing());
        assertEquals(0, adapter.getPageIndex());
        assertEquals(7, recommended(main).size());
    }

    @Test
    public void choosingACityReloadsHomeForThatCity() {
        MainActivity main = openHome();
        click(main, R.id.address_ly);
        SelectCityActivity select = follow(main, SelectCityActivity.class);
        RecyclerView cities = select.findViewById(R.id.recyclerView);
        // The seed data offers five cities, starting with 全国.
        waitUntil("cities", () -> cities.getChildCount() == 5);
        assertEquals(asList("全国", "北京", "上海", "广州", "杭州"), column(cities, R.id.tvName));

        row(cities, R.id.tvName, "北京").performClick();
        // Tapping a city closes the selection screen at once; Home reloads afterwards.
        assertTrue(select.isFinishing());
        waitUntil("Beijing's recommendations", () -> recommended(main).size() == 3);
        assertEquals("北京", text(main, R.id.address_title));
        assertEquals(asList("中医推拿", "中医体质辨识", "产后修复"), recommended(main));

        // The category shortcuts now carry the city: only the Beijing store of the category is listed.
        click(main, R.id.home_zhongyi);
        CassifyListActivity list = follow(main, CassifyListActivity.class);
        // 北京's CityNO is 1101; Home passes it to the category list.
        assertEquals("1101", list.getIntent().getStringExtra("CityNO"));
        RecyclerView stores = list.findViewById(R.id.recyclerView);
        waitUntil("stores", () -> stores.getChildCount() > 0);
        assertEquals(asList("仁和中医馆"), column(stores, R.id.shop_title));
    }

    @Test
    public void bannerTapOpensItsWebPage() {
        MainActivity main = openHome();
        ViewPager pager = findPager(main.findViewById(R.id.bannerView));
        // The page on screen is the child whose left edge equals the pager's scroll offset. The
        // loop keeps the last match.
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i);
            }
        }
        assertNotNull("the banner page shown", shown);
        shown.performClick();

        PubilcWebViewActivity web = follow(main, PubilcWebViewActivity.class);
        // The banner's link travels in the webUrl extra, and the WebView loads that same URL.
        assertEquals("https://www.example.com/activity/1", web.getIntent().getStringExtra("webUrl"));
        assertEquals("详情", text(web, R.id.title_tv));
        assertEquals("https://www.example.com/activity/1", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void categoryShortcutListsTheStoresOfThatType() {
        MainActivity main = openHome();
        click(main, R.id.home_zhongyi);
        CassifyListActivity list = follow(main, CassifyListActivity.class);
        assertEquals("中医理疗", text(list, R.id.title_tv));
        RecyclerView stores = list.findViewById(R.id.recyclerView);
        // Without a chosen city, both stores of the category are listed.
        waitUntil("stores", () -> stores.getChildCount() == 2);
        assertEquals(asList("仁和中医馆", "和颐养生堂"), column(stores, R.id.shop_title));
        assertEquals(asList("北京市朝阳区建国路88号", "上海市徐汇区漕溪北路18号"), column(stores, R.id.shop_address));
        // The first row shows the store's tags 中医 and 推拿.
        assertTrue(visibleTexts(stores.getChildAt(0)).containsAll(asList("中医", "推拿")));
        assertEquals(View.GONE, list.findViewById(R.id.empty_ly).getVisibility());
    }

    @Test
    public void recommendedServiceOpensItsStore() {
        MainActivity main = openHome();
        RecyclerView recommend = main.findViewById(R.id.recommendRecyclerView);
        // Taps are handled by the row's onclick_ly view, not by the row itself.
        row(recommend, R.id.re_title, "中医推拿").findViewById(R.id.onclick_ly).performClick();
        ShopDetailsActivity shop = follow(main, ShopDetailsActivity.class);
        // The service opens its store by id, here 11, the store that the review constants belong
        // to.
        assertEquals("11", shop.getIntent().getStringExtra("Id"));
        waitUntil("store info", () -> text(shop, R.id.shop_title).equals("仁和中医馆"));
        assertEquals("周一到周日：08:30 - 20:30", text(shop, R.id.time));
        assertEquals("详细地址：北京市朝阳区建国路88号", text(shop, R.id.shop_address));
    }

    @Test
    public void storeShowsItsServicesStaffAndReviews() {
        ShopDetailsActivity shop = openStore();
        assertEquals("仁和中医馆", text(shop, R.id.shop_title));
        assertEquals("周一到周日：08:30 - 20:30", text(shop, R.id.time));
        RecyclerView services = shop.findViewById(R.id.servceRecyclerView);
        assertEquals(asList("中医推拿", "艾灸调理", "中医体质辨识"), column(services, R.id.re_title));
        // Prices are shown with a ¥ sign and two decimals.
        assertEquals(asList("¥168.00", "¥128.00", "¥99.00"), column(services, R.id.re_pic));
        assertEquals("60分钟", column(services, R.id.re_time).get(0));
        assertEquals(asList("陈明", "刘芳"), column(shop.findViewById(R.id.peonRecyclerView), R.id.teacher_name));
        // The staff count is shown as "  (2人)", with two leading spaces.
        assertEquals("  (2人)", text(shop, R.id.peon_num));
        assertEquals(2, ((RecyclerView) shop.findViewById(R.id.commentRecycerView)).getChildCount());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.all_comment).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.more_service).getVisibility());
    }

    @Test
    public void callButtonOpensTheDialerWithTheStorePhone() {
        ShopDetailsActivity shop = openStore();
        click(shop, R.id.call_phone);
        // The button only opens the dialer with the number filled in (ACTION_DIAL); it places no
        // call.
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-85550011", dial.getDataString());
    }

    @Test
    public void allServicesOfTheStoreEndOnTheShortFirstPage() {
        ShopDetailsActivity shop = openStore();
        click(shop, R.id.more_service);
        AllServiceActivity all = follow(shop, AllServiceActivity.class);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        waitUntil("services", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(asList("中医推拿", "艾灸调理", "中医体质辨识"), column(list, R.id.re_title));
        assertEquals(asList("60分钟", "45分钟", "30分钟"), column(list, R.id.re_time));
        list.scrollToPosition(3);
        waitUntil("the end of the list", () -> visibleTexts(list).contains("没有更多数据了"));
        // 3 < 20 services: no further page is asked for.
        assertEquals(0, ((PullRefreshAdapter<?>) list.getAdapter()).getPageIndex());
    }

    @Test
    public void allReviewsOfTheStoreEndOnTheShortFirstPage() {
        ShopDetailsActivity shop = openStore();
        click(shop, R.id.all_comment);
        AllCommentActivity all = follow(shop, AllCommentActivity.class);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        waitUntil("reviews", () -> column(list, R.id.comment_content).containsAll(asList(STORE_11_REVIEW, STORE_11_REVIEW_2)));
        View row = row(list, R.id.comment_content, STORE_11_REVIEW_2);
        assertEquals("王女士", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        // The first review's row shows its tags 专业 and 耐心.
        assertTrue(visibleTexts(row(list, R.id.comment_content, STORE_11_REVIEW)).containsAll(asList("专业", "耐心")));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the end of the list", () -> visibleTexts(list).contains("没有更多数据了"));
        assertEquals(0, ((PullRefreshAdapter<?>) list.getAdapter()).getPageIndex());
    }

    @Test
    public void reviewPhotoOpensFullScreen() {
        ShopDetailsActivity shop = openStore();
        click(shop, R.id.all_comment);
        AllCommentActivity all = follow(shop, AllCommentActivity.class);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        waitUntil("reviews", () -> column(list, R.id.comment_content).contains(STORE_11_REVIEW));
        View photo = row(list, R.id.comment_content, STORE_11_REVIEW).findViewById(R.id.comment_pic1);
        // comment_pic1 is visible for a review with a photo.
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        PhotoViewShowActivity viewer = follow(all, PhotoViewShowActivity.class);
        // The photo's address is absolute, built on the server's base URL.
        assertEquals(SERVER.baseUrl() + "/uploads/review.png", viewer.getIntent().getStringExtra("imgUrl"));
        assertNotNull(viewer.findViewById(R.id.iv_photo));
    }

    @Test
    public void staffMemberShowsProfileScoreAndReviews() {
        ShopDetailsActivity shop = openStore();
        row(shop.findViewById(R.id.peonRecyclerView), R.id.teacher_name, "刘芳").findViewById(R.id.onclick_ly).performClick();
        DoctorTeacherDetailsActivity staff = follow(shop, DoctorTeacherDetailsActivity.class);
        // The staff photo address is handed to the profile screen in the FaceImage extra.
        assertEquals(SERVER.baseUrl() + "/uploads/staff.png", staff.getIntent().getStringExtra("FaceImage"));
        assertEquals("刘芳", text(staff, R.id.teacher_name));
        assertEquals("推拿师  从业6年", text(staff, R.id.teacher_job));
        // The review count arrives by a separate request, so it is awaited before the count and
        // score are read.
        waitUntil("staff reviews", () -> !text(staff, R.id.comment_peo_num).isEmpty());
        assertEquals("  ( 1人 )", text(staff, R.id.comment_peo_num));
        // One review of 4.5: the server's rounded average is 5.
        assertEquals("5分", text(staff, R.id.score));
        // The rating bar shows the same rounded score.
        assertEquals(5f, ((RatingBar) staff.findViewById(R.id.ratingBar1)).getRating(), 0.01f);
        // Only 刘芳's own review appears on the profile.
        assertEquals(asList(STORE_11_REVIEW_2), column(staff.findViewById(R.id.recyclerView), R.id.comment_content));
    }

    @Test
    public void categoryListFiltersByCityPrefixAndShowsUnratedStoresAsFive() {
        // As Home builds it after 上海 (CityNO 3101) was chosen: the Beijing store of the category is dropped.
        CassifyListActivity list = launch(CassifyListActivity.class, category("3101"));
        // A city code keeps only the stores whose code begins with it, so 3101 keeps the Shanghai
        // store alone.
        RecyclerView stores = list.findViewById(R.id.recyclerView);
        waitUntil("stores", () -> stores.getChildCount() > 0);
        assertEquals(asList("和颐养生堂"), column(stores, R.id.shop_title));
        // Its tag string ends with the bar: its one tag shows.
        assertEquals(asList("养生"), column(stores, R.id.tag_1));
        // No reviews: the server's score "0" is shown as 5.
        assertEquals(asList("5分"), column(stores, R.id.score));

        // A city with no store of the category shows the empty view.
        CassifyListActivity none = launch(CassifyListActivity.class, category("4401"));
        // The empty view is shown only after the empty answer arrives, hence the wait.
        waitUntil("empty view", () -> none.findViewById(R.id.empty_ly).getVisibility() == View.VISIBLE);
        assertEquals("暂无门店", text(none, R.id.empty_tv));
        // No rows are laid out when the list is empty.
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recyclerView)).getChildCount());
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity openHome() {
        // Marks the first-run consent as accepted, the same flag SplashActivity stores, before
        // Home is launched directly.
        SPUtils.put(context(), "isFirstStart", true);
        MainActivity main = launch(MainActivity.class);
        // More than 2 items means at least one post besides the header and footer rows.
        waitUntil("home feed", () -> recommended(main).size() > 0
                && ((RecyclerView) main.findViewById(R.id.moreRecycclerView)).getAdapter().getItemCount() > 2);
        return main;
    }

    /** The intent Home's 中医 shortcut builds for the given city. */
    private static Intent category(String cityNo) {
        // title, id, typeId and CityNO are the extras that the list screen reads for its title and
        // its request.
        return new Intent(context(), CassifyListActivity.class).putExtra("title", "中医理疗").putExtra("id", "1")
                .putExtra("typeId", "1").putExtra("CityNO", cityNo);
    }

    /** 仁和中医馆, reached as the app does from its category list row (all nationwide). */
    private static ShopDetailsActivity openStore() {
        // CityNO "0" lists the category's stores of all cities.
        CassifyListActivity list = launch(CassifyListActivity.class, category("0"));
        RecyclerView stores = list.findViewById(R.id.recyclerView);
        waitUntil("stores", () -> stores.getChildCount() > 0);
        row(stores, R.id.shop_title, "仁和中医馆").findViewById(R.id.onclick_ly).performClick();
        ShopDetailsActivity shop = follow(list, ShopDetailsActivity.class);
        // The staff count and the review rows come from requests made after the page opens, so
        // both are awaited.
        waitUntil("store lists", () -> !text(shop, R.id.peon_num).isEmpty()
                && ((RecyclerView) shop.findViewById(R.id.commentRecycerView)).getChildCount() > 0);
        return shop;
    }

    private static List<String> recommended(Activity main) {
        RecyclerView recommend = main.findViewById(R.id.recommendRecyclerView);
        // findViewById gives null when the recommend list is not in the view tree at the moment,
        // for example before Home's layout holding it is in place; an empty list is returned then.
        return recommend == null ? new ArrayList<>() : column(recommend, R.id.re_title);
    }

    /** The texts of the given view in the shown rows of a list, top to bottom. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Rows without the given view, such as a header or footer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists what the column did show.
        throw new AssertionError("no row showing " + text + " in " + column(list, id));
    }

    /**
     * Depth-first search for the first ViewPager under view, in child order, or null when there is
     * none. Unlike StartTest's version, it checks for ViewGroup before descending, so any view can
     * be passed.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
