/*
 * Robolectric tests that drive the Home feed, the post details screen and the full-screen image
 * viewer through real clicks, touches and editor actions, then check the result twice: on screen
 * and on the backend. The backend is queried through the app's own Api and SendData by call(), so
 * likes and comments are checked against what the server now returns. home() waits until the feed
 * holds more than two items, and row() scrolls and advances the main looper until the wanted row
 * is bound. Tests that like or comment first create a new user with a distinct phone. Logged-out
 * tests skip that and expect LoginActivity instead.
 */
package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.SendData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

/** Featured posts on Home, their details screen, the full-screen image viewer, comments and likes. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, also after a failed one, so the next test starts from the support
        // class's reset state.
        reset();
    }

    /** The heart on a Home card likes the post for this user on the server, a second tap takes it back. */
    @Test
    public void homeCardHeartLikesAndUnlikesPost() throws Exception {
        // The heart acts only for a logged-in user; the logged-out test below shows that without
        // one it opens LoginActivity.
        newUser("13930000001");
        MainActivity main = home();
        RecyclerView feed = main.findViewById(R.id.moreRecycclerView);
        // Adapter position 0 holds no post, so posts start at position 1: 331 at 1, 330 at 2, 329
        // at 3.
        View card = row(feed, 2); // second post: 330
        TextView count = card.findViewById(R.id.collect_tv);
        // The baseline comes from the server, not the card, so the later checks tie the screen to
        // server state: before 12 expects 13 after the like.
        int before = Integer.parseInt(post("330").getString("fabulous"));
        assertEquals(String.valueOf(before), count.getText().toString());

        card.findViewById(R.id.collect_iv).performClick();
        // The row is fetched anew on every poll, because after the update the list may bind the
        // post to a different view than the card held above.
        waitUntil("like shown", () -> textOf(row(feed, 2), R.id.collect_tv).equals(String.valueOf(before + 1)));
        assertEquals("1", post("330").getString("is_fabulous"));
        assertEquals(before + 1, Integer.parseInt(post("330").getString("fabulous")));

        // Second tap on the freshly bound row; it should restore both the count and is_fabulous to
        // their starting values.
        row(feed, 2).findViewById(R.id.collect_iv).performClick();
        waitUntil("unlike shown", () -> textOf(row(feed, 2), R.id.collect_tv).equals(String.valueOf(before)));
        assertEquals("0", post("330").getString("is_fabulous"));
        assertEquals(before, Integer.parseInt(post("330").getString("fabulous")));
    }

    /** Tapping a Home card opens the post with its author, text, counts and the server's comments; no login needed. */
    @Test
    public void homeCardOpensPostWithComments() throws Exception {
        MainActivity main = home();
        row(main.findViewById(R.id.moreRecycclerView), 1).performClick(); // first post: 331
        ChoicenessDetailsActivity details = follow(main, ChoicenessDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.moreRecycclerView);
        JSONArray comments = comments("331");
        // One item for the post itself, one per comment and one more at the end: 3 comments give 5
        // items. The loop below maps comment i to row i + 1.
        waitUntil("comments", () -> list.getAdapter().getItemCount() == 1 + comments.length() + 1);

        assertEquals("张老师", text(details, R.id.teacher_name));
        assertEquals(post("331").getString("fabulous"), text(details, R.id.likeNum));
        assertEquals(String.valueOf(comments.length()), text(details, R.id.comNum));
        assertEquals("今天聊聊焦虑：三个小练习帮你放松", textOf(row(list, 0), R.id.describe));
        for (int i = 0; i < comments.length(); i++) {
            assertEquals(comments.getJSONObject(i).getString("content"), textOf(row(list, i + 1), R.id.comment_content));
        }
    }

    /**
     * Tapping the third image of the post's banner opens the full-screen viewer on that third image;
     * its comment button shows the panel with the server's comments, the close button hides it again.
     */
    @Test
    public void thirdBannerImageOpensViewerThereWithCommentsPanel() throws Exception {
        MainActivity main = home();
        row(main.findViewById(R.id.moreRecycclerView), 3).performClick(); // third post: 329, three images
        ChoicenessDetailsActivity details = follow(main, ChoicenessDetailsActivity.class);
        // The banner is inside the post row at position 0; pager() digs its ViewPager out of the
        // banner view.
        ViewPager banner = pager(row(details.findViewById(R.id.moreRecycclerView), 0).findViewById(R.id.bannerView));
        // Relative to the current item, so the test holds whatever index the banner starts at;
        // false skips the scroll animation.
        banner.setCurrentItem(banner.getCurrentItem() + 2, false); // swipe twice
        shadowOf(Looper.getMainLooper()).idle();
        // A real DOWN/UP touch pair rather than performClick, so handlers that watch touches on
        // the pager receive the tap.
        tap(banner);

        ChoicenessDetailsImgActivity viewer = follow(details, ChoicenessDetailsImgActivity.class);
        ViewPager images = viewer.findViewById(R.id.viewpager);
        assertEquals(3, images.getAdapter().getCount());
        // Index 2 is the third image, the one shown when the banner was tapped.
        assertEquals(2, images.getCurrentItem());

        View panel = viewer.findViewById(R.id.comments_ly);
        assertEquals(View.GONE, panel.getVisibility());
        click(viewer, R.id.comIv);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The right-hand buttons hide while the comment panel is open and reappear when it closes.
        assertEquals(View.GONE, viewer.findViewById(R.id.right_ly).getVisibility());
        RecyclerView list = viewer.findViewById(R.id.moreRecycclerView);
        int n = comments("329").length();
        // n comments plus one extra item, the same trailing item the details list has.
        waitUntil("comments", () -> list.getAdapter().getItemCount() == n + 1);
        click(viewer, R.id.btn_close);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.right_ly).getVisibility());
    }

    /** Sending a comment from the post screen stores it on the server; a blank one is refused. */
    @Test
    public void commentOnPostIsStoredOnServer() throws Exception {
        newUser("13930000002");
        MainActivity main = home();
        row(main.findViewById(R.id.moreRecycclerView), 3).performClick(); // post 329
        ChoicenessDetailsActivity details = follow(main, ChoicenessDetailsActivity.class);
        EditText box = details.findViewById(R.id.comment_ed);
        // Whitespace only: the app refuses it with a toast and sends nothing.
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入评论内容", lastToast());

        box.setText("喝汤之后睡得更好了");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending is asynchronous, so the test waits for the success toast before reading the
        // server.
        waitUntil("comment sent", () -> "评论成功".equals(lastToast()));
        assertEquals("", box.getText().toString());
        // Index 0 is the newest comment, because the server lists comments newest first.
        JSONObject newest = comments("329").getJSONObject(0);
        assertEquals("喝汤之后睡得更好了", newest.getString("content"));
        assertEquals(SERVER.findUserByPhone("13930000002").nickName, newest.getString("user_nickname"));
    }

    /** The thumb on a comment row likes the comment on the server and shows the new count; again takes it back. */
    @Test
    public void commentThumbLikesAndUnlikesComment() throws Exception {
        newUser("13930000003");
        MainActivity main = home();
        row(main.findViewById(R.id.moreRecycclerView), 1).performClick(); // post 331
        ChoicenessDetailsActivity details = follow(main, ChoicenessDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.moreRecycclerView);
        waitUntil("comments", () -> list.getAdapter().getItemCount() > 2);
        // The last adapter item is not a comment, so itemCount - 2 is the final comment row. Row 0
        // is the post, so its comment index is last - 1. For example, 5 items give row 3 and
        // comment 2.
        int last = list.getAdapter().getItemCount() - 2;
        JSONObject comment = comments("331").getJSONObject(last - 1);
        int before = Integer.parseInt(comment.getString("fabulous"));

        row(list, last).findViewById(R.id.pollex_iv).performClick();
        waitUntil("liked", () -> textOf(row(list, last), R.id.pollex_num).equals(String.valueOf(before + 1)));
        comment = comments("331").getJSONObject(last - 1);
        assertEquals("1", comment.getString("is_fabulous"));
        assertEquals(String.valueOf(before + 1), comment.getString("fabulous"));

        row(list, last).findViewById(R.id.pollex_iv).performClick();
        waitUntil("unliked", () -> textOf(row(list, last), R.id.pollex_num).equals(String.valueOf(before)));
        assertEquals("0", comments("331").getJSONObject(last - 1).getString("is_fabulous"));
    }

    /** Login gate: logged out, the Home heart, the post's thumb and a comment's thumb open LoginActivity and like nothing. */
    @Test
    public void loggedOutLikesOpenLogin() throws Exception {
        MainActivity main = home();
        RecyclerView feed = main.findViewById(R.id.moreRecycclerView);
        // Read before any tap, so the final checks prove that no like reached the server or the
        // screen.
        String count = post("331").getString("fabulous");
        row(feed, 1).findViewById(R.id.collect_iv).performClick();
        assertLogin(main);

        row(feed, 1).performClick();
        ChoicenessDetailsActivity details = follow(main, ChoicenessDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.moreRecycclerView);
        waitUntil("comments", () -> list.getAdapter().getItemCount() > 2);
        // The post's own thumb, in the header of the details screen.
        click(details, R.id.pollex_iv);
        assertLogin(details);
        row(list, 1).findViewById(R.id.pollex_iv).performClick();
        assertLogin(details);
        assertEquals(count, post("331").getString("fabulous"));
        assertEquals(count, text(details, R.id.likeNum));
    }

    /**
     * Idles the main looper so queued click work runs first. getNextStartedActivity consumes the
     * intent, so each call checks only a start made since the previous one.
     */
    private static void assertLogin(android.app.Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** Home tab as SplashActivity opens it, once its feed has arrived. */
    private static MainActivity home() {
        MainActivity main = launch(MainActivity.class);
        waitUntil("home feed", () -> {
            RecyclerView feed = main.findViewById(R.id.moreRecycclerView);
            return feed != null && feed.getAdapter() != null && feed.getAdapter().getItemCount() > 2;
        });
        return main;
    }

    /** The row view at an adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Laying out the rows after a scroll needs more looper frames.
        list.scrollToPosition(position);
        // The scroll lays the rows out on the next frames.
        for (int frame = 0; frame < 50 && list.findViewHolderForAdapterPosition(position) == null; frame++) {
            // Up to 50 frames of 16 ms, about 800 ms of simulated time, before the assertion below
            // fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ViewPager pager(View banner) {
        for (int i = 0; i < ((ViewGroup) banner).getChildCount(); i++) {
            if (((ViewGroup) banner).getChildAt(i) instanceof ViewPager) {
                return (ViewPager) ((ViewGroup) banner).getChildAt(i);
            }
        }
        // Fails the test when the banner has no ViewPager among its direct children.
        throw new AssertionError("no pager");
    }

    /** A finger tap in the middle of the view. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // The centre of the view, so the touch lands inside its bounds.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP at the same point 50 ms after DOWN, so the view sees a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post as the server lists it for the logged-in user (page 0 holds all seeded posts). */
    private static JSONObject post(String id) throws Exception {
        // Asked with the current login, so is_fabulous reflects this test's user.
        JSONArray posts = call("selectedList", params("page", 0));
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("id").equals(id)) {
                return posts.getJSONObject(i);
            }
        }
        throw new AssertionError("no post " + id);
    }

    /** The post's comments as the server lists them, newest first. */
    private static JSONArray comments(String postId) throws Exception {
        return call("selectedCommentList", params("page", 0, "selected_id", postId));
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Reads keys and values in pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static JSONArray call(String endpoint, Map<String, Object> params) throws Exception {
        // Encodes the parameters the way the app does, so the server reads this request as one of
        // the app's.
        String data = SendData.getSendData(params, context());
        // Only two endpoints: any name other than selectedList goes to selectedCommentList.
        String body = (endpoint.equals("selectedList") ? Api.getDefault().selectedList(data)
                : Api.getDefault().selectedCommentList(data)).execute().body().string();
        // Returns the response's data array; a body without it throws JSONException.
        return new JSONObject(body).getJSONArray("data");
    }
}
