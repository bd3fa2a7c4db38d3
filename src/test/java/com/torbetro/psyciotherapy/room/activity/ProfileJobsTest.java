/*
 * Robolectric tests that drive the Me tab of MainActivity and the screens it opens against the
 * test backend in SERVER, checking both what each screen shows and what the backend then holds.
 * Most tests create a user with newUser, open a screen through meTab or launch, tap views by id,
 * and use waitUntil for replies that arrive off the main thread. The started helper consumes the
 * next intent an activity started and checks its target. pickAvatar answers the image picker with
 * a generated one-colour PNG, and assertServedAvatar downloads the stored avatar again to compare
 * its size and colour. tearDown runs the shared reset after every test.
 */
package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.utils.Constants;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/**
 * The Me tab and the screens it opens, against the backend replacement.
 * 我的消息 has no test: its click handler is empty, so there is no result to check.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /** Logged out the Me tab offers 登录 and sends the profile to login; logged in it shows my nickname. */
    @Test
    public void meTabShowsLoginPromptOrMyNickname() throws Exception {
        // Nobody is logged in yet, so the nickname view holds the login prompt and tapping the
        // header only starts LoginActivity.
        ActivityController<MainActivity> controller = meTab();
        MainActivity main = controller.get();
        assertEquals("登录", text(main, R.id.nike_name));
        click(main, R.id.header_ly);
        started(main, LoginActivity.class);

        newUser("13950000011");
        // The Me tab picks up the new login only when it resumes, so the activity is paused and
        // resumed, and the main looper is idled to run the posted work.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The new user's name is built from the last four phone digits: a phone ending in 0011
        // gives the name with suffix 0011.
        assertEquals("用户0011", text(main, R.id.nike_name));
        // With the stored nickName key removed, the resumed tab shows a default name, so the
        // displayed name comes from preferences at resume time.
        SPUtils.remove(context(), "nickName");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("百通用户", text(main, R.id.nike_name));
        click(main, R.id.user_info_ly);
        started(main, UserInfoActivity.class);
    }

    /** Account info shows (and stores) the name the server holds. */
    @Test
    public void accountInfoShowsTheServersNickname() throws Exception {
        BackendServer.User me = newUser("13950000012");
        // The server object is edited directly, so the phone's stored nickname still holds the old
        // one until account info fetches it.
        me.nickName = "门店改过的名字";   // store-side change the phone does not know yet
        MainActivity main = meTab().get();
        click(main, R.id.user_info_ly);
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        waitUntil("my info", () -> "门店改过的名字".equals(text(info, R.id.name)));
        // Besides showing the fetched name, account info must write it to the nickName preference.
        assertEquals("门店改过的名字", SPUtils.get(context(), "nickName", ""));
    }

    /** Code 1000: a token the server no longer knows is dropped and login opens. */
    @Test
    public void staleTokenOnAccountInfoOpensLogin() {
        SPUtils.put(context(), "token", "expired-token");
        UserInfoActivity info = launch(UserInfoActivity.class);
        // The login screen starts only after the asynchronous reply, so this peeks without
        // consuming, leaving the intent for started() to check.
        waitUntil("login screen", () -> shadowOf(info).peekNextStartedActivity() != null);
        started(info, LoginActivity.class);
        // An empty token read back with an empty default means the key was removed or cleared.
        assertEquals("", SPUtils.get(context(), "token", ""));
    }

    /**
     * Each avatar change uploads the picture just picked (the second change must not
     * send the first picture again); the server serves it back and the Me tab shows it.
     */
    @Test
    public void changeAvatarUploadsThePictureJustPickedEachTime() throws Exception {
        BackendServer.User me = newUser("13950000013");
        UserInfoActivity info = launch(UserInfoActivity.class);
        // Waits for the loading dialog shown while account info loads to close before tapping.
        waitUntil("my info", () -> !lastDialog().isShowing());
        // The first tap asks for the picture permissions; Android denies, without asking, any the manifest lacks.
        click(info, R.id.user_icon_ly);
        // The last permission request must include READ_MEDIA_IMAGES, and every permission it asks
        // for must be declared in the manifest, read through GET_PERMISSIONS.
        List<String> asked = Arrays.asList(shadowOf(info).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_MEDIA_IMAGES));
        assertTrue(Arrays.asList(context().getPackageManager().getPackageInfo(context().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(asked));
        // Once granted, later taps on the avatar row go straight to the picker, which pickAvatar
        // relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.toArray(new String[0]));

        // The two picks differ in size and colour, and pickAvatar's Uri ends in the width (40,
        // then 20), so a resent first picture would fail the 20x50 check.
        pickAvatar(info, 40, 30, Color.RED);
        assertServedAvatar(me, 40, 30, Color.RED);
        pickAvatar(info, 20, 50, Color.BLUE);
        assertServedAvatar(me, 20, 50, Color.BLUE);

        // The Me tab loads the avatar the server serves (Glide starts on a drawn frame, hence the clock steps).
        ImageView shown = meTab().get().findViewById(R.id.user_header_iv);
        // imgUrl on the server user is a path, so the full address is the base URL plus that path.
        String url = SERVER.baseUrl() + me.imgUrl;
        // Each poll advances the main looper 20 ms so frames are drawn and Glide starts;
        // getRequest on a new target over the same view returns the request Glide attached to it,
        // and its text must name this model URL.
        waitUntil("avatar on the Me tab", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Request load = new DrawableImageViewTarget(shown).getRequest();
            return load != null && load.isComplete() && load.toString().contains("[model=" + url + ",");
        });
    }

    /** A blank name is refused; a new one is held by the server and shown on the Me tab. */
    @Test
    public void changeNicknameServerHoldsItAndMeTabShowsIt() throws Exception {
        BackendServer.User me = newUser("13950000014");
        UserInfoActivity info = launch(UserInfoActivity.class);
        click(info, R.id.user_name_ly);
        ChangeNickNameActivity edit = follow(info, ChangeNickNameActivity.class);
        // The edit field opens filled with the current nickname.
        assertEquals("用户0014", text(edit, R.id.nike_name_ed));
        // Three spaces count as blank, so the save is refused with a toast and nothing is sent.
        type(edit, R.id.nike_name_ed, "   ");
        click(edit, R.id.right_tv);
        assertEquals("请填写昵称", lastToast());

        // The name is typed with surrounding spaces; the server and the Me tab must both hold it
        // trimmed.
        type(edit, R.id.nike_name_ed, " 小林 ");
        click(edit, R.id.right_tv);
        waitUntil("saved", edit::isFinishing);
        assertEquals("保持成功", lastToast());
        assertEquals("小林", me.nickName);
        // A fresh Me tab is built so the name is read anew after the save.
        assertEquals("小林", text(meTab().get(), R.id.nike_name));
    }

    /** Length and match checks, the server's old-password check, then the new password logs in. */
    @Test
    public void changePasswordChecksThenTheNewOneLogsIn() throws Exception {
        BackendServer.User me = newUser("13950000015");
        UserInfoActivity info = launch(UserInfoActivity.class);
        click(info, R.id.change_password_ly);
        ChangePasswordActivity screen = follow(info, ChangePasswordActivity.class);
        type(screen, R.id.old_password, DEMO_PASSWORD);
        type(screen, R.id.new_password, "abc123");
        type(screen, R.id.confirm_password, "  ");
        // With the confirm field only spaces, the submit button stays disabled, so blank input is
        // stopped by the button rather than by a toast.
        assertFalse(screen.findViewById(R.id.sumbit).isEnabled());

        // Five and fourteen characters both get the length message, while six (abc123) passes
        // later, so accepted lengths lie between those two.
        submitPasswords(screen, DEMO_PASSWORD, "abc12", "abc12");
        assertEquals("密码位数不正确", lastToast());
        submitPasswords(screen, DEMO_PASSWORD, "abcdefghijklmn", "abcdefghijklmn");
        assertEquals("密码位数不正确", lastToast());
        submitPasswords(screen, DEMO_PASSWORD, "abc123", "abc124");
        assertEquals("两次输入密码不一致", lastToast());
        // A wrong old password passes the local checks and reaches the server, which refuses it
        // and keeps the stored password unchanged.
        submitPasswords(screen, "654321", "abc123", "abc123");
        waitUntil("old password refused", () -> "原密码错误".equals(lastToast()));
        assertEquals(DEMO_PASSWORD, me.password);

        submitPasswords(screen, DEMO_PASSWORD, "abc123", "abc123");
        waitUntil("changed", screen::isFinishing);
        assertEquals("密码修改成功", lastToast());
        // Logging in with the new password must return a non-empty value.
        assertFalse(login("13950000015", "abc123").isEmpty());
    }

    /** Under 10 characters is refused; 10 reach the server, also when logged out. */
    @Test
    public void feedbackNeedsTenCharactersAndReachesTheServer() {
        MainActivity main = meTab().get();
        click(main, R.id.user_fankui_ly);
        FankuiActivity screen = follow(main, FankuiActivity.class);
        assertFalse(screen.findViewById(R.id.sumbit).isEnabled());
        // Nine characters already enable the button, yet sending still needs ten, so the enabling
        // rule and the sending rule differ.
        type(screen, R.id.fankui_ed, "页面加载太慢希望改");
        assertTrue(screen.findViewById(R.id.sumbit).isEnabled());
        // The count taken before sending gives the index at which the new feedback must appear.
        int held = SERVER.feedbacks().size();
        click(screen, R.id.sumbit);
        assertEquals("请填写10字以上的问题描述", lastToast());

        type(screen, R.id.fankui_ed, "页面加载太慢希望改进");
        click(screen, R.id.sumbit);
        waitUntil("sent", screen::isFinishing);
        assertEquals("反馈成功", lastToast());
        assertEquals(held + 1, SERVER.feedbacks().size());
        BackendServer.Feedback sent = SERVER.feedbacks().get(held);
        assertEquals("页面加载太慢希望改进", sent.content);
        // Sent while logged out, the feedback carries an empty userId.
        assertEquals("", sent.userId);
    }

    /** About shows the app's name and version. */
    @Test
    public void aboutShowsAppNameAndVersion() {
        MainActivity main = meTab().get();
        click(main, R.id.user_about_ly);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("心理理疗室", text(about, R.id.app_name_tv));
        assertEquals("版本号：V1.0", text(about, R.id.version_tv));
    }

    /** Settings need login; its entries open the two pages, cancellation, and the logout question. */
    @Test
    public void settingsNeedLoginAndOpenTheirEntries() throws Exception {
        MainActivity main = meTab().get();
        click(main, R.id.user_set_ly);
        // Settings are reached only when logged in; logged out, the tap starts login instead.
        started(main, LoginActivity.class);

        login(DEMO_PHONE, DEMO_PASSWORD);
        click(main, R.id.user_set_ly);
        SetActivity set = follow(main, SetActivity.class);
        click(set, R.id.privacy);
        // Both pages open in ActionUrlActivity with the address from Constants passed as the url
        // extra.
        assertEquals(Constants.YS, started(set, ActionUrlActivity.class).getStringExtra("url"));
        click(set, R.id.user_xiyi);
        assertEquals(Constants.XY, started(set, ActionUrlActivity.class).getStringExtra("url"));
        click(set, R.id.cancel_account);
        started(set, CancelAccountActivity.class);
        // Logout first asks for confirmation; the test checks the question and leaves it
        // unanswered.
        click(set, R.id.exit_account);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertEquals("确定退出登录吗？", shadowOf(question).getMessage().toString());
    }

    /**
     * setup() takes the activity through create, start and resume; tab 2 of the bottom bar is the
     * Me tab, and idling the looper lets the switch and its loads run.
     */
    private static ActivityController<MainActivity> meTab() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup();
        ((BottomNavigationBar) controller.get().findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check started
     * activities in order; a null means nothing was started.
     */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * All three fields are overwritten on every call, so one attempt's input never carries into
     * the next.
     */
    private static void submitPasswords(ChangePasswordActivity screen, String old, String pwd, String confirm) {
        type(screen, R.id.old_password, old);
        type(screen, R.id.new_password, pwd);
        type(screen, R.id.confirm_password, confirm);
        click(screen, R.id.sumbit);
    }

    /** Plays the system picker: answers the app's GET_CONTENT with a content Uri holding a w×h PNG of one colour. */
    private static void pickAvatar(UserInfoActivity info, int w, int h, int colour) {
        // A w×h bitmap filled with one colour is compressed to PNG at quality 100 to stand in for
        // a picked photo.
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The Uri ends in the width, so picks of different widths register separate streams with
        // the content resolver.
        Uri uri = Uri.parse("content://media/external/images/media/" + w);
        shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        // The toast count is read before tapping so the wait below ends on a new toast, not an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        click(info, R.id.user_icon_ly);
        // The tap must start a GET_CONTENT picker for a result; it is answered with RESULT_OK and
        // the Uri as data.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil("upload", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("上传成功", lastToast());
    }

    private static void assertServedAvatar(BackendServer.User me, int w, int h, int colour) throws Exception {
        // The stored imgUrl preference must be the full served address of the user's avatar.
        assertEquals(SERVER.baseUrl() + me.imgUrl, SPUtils.get(context(), "imgUrl", ""));
        try (InputStream in = new URL(SERVER.baseUrl() + me.imgUrl).openStream()) {
            byte[] bytes = in.readAllBytes();
            Bitmap served = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(w + "x" + h, served.getWidth() + "x" + served.getHeight());
            // The centre pixel is sampled: a 20x50 picture is read at (10, 25).
            assertTrue(close(colour, served.getPixel(w / 2, h / 2)));
        }
    }

    /**
     * Colours match when each channel differs by under 24: red 255 against 240 passes (15),
     * against 231 fails (24).
     */
    private static boolean close(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }
}
