/*
 * Drives the login, registration, password reset, logout and account cancellation screens through
 * their views, with requests going to the in-JVM BackendServer. SMS codes are read back from the
 * server by phone and purpose ("login", "register" or "reset"), so no real message is needed. Each
 * test uses its own phone number; DEMO_PHONE is only used for the wrong-password check. The
 * session is checked through the "token" stored in SPUtils, and by sending the profile request
 * with that token to see whether the server still accepts it.
 */
package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.StartApp;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.BackendServer;

/** Log in by SMS code or password, register, reset the password, log out, cancel the account. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void logInWithSmsCode() throws Exception {
        String phone = "13910000001";
        // newUser registers the account and stores a token.
        BackendServer.User user = newUser(phone);
        LoginActivity login = launch(LoginActivity.class);
        // newUser left a token stored, so an empty one here shows that opening LoginActivity
        // cleared the session.
        assertEquals("", token());
        type(login, R.id.phone, phone);
        click(login, R.id.get_code);
        waitUntil("code sent", () -> "发送成功".equals(lastToast()));
        // Once the send succeeds, the code button turns into a countdown that starts at 60s.
        assertEquals("60s", text(login, R.id.get_code));
        type(login, R.id.code, SERVER.lastCode(phone, "login"));
        click(login, R.id.login);
        // The screen finishes only after a successful login; tel and userId are stored by then.
        waitUntil("login", login::isFinishing);
        assertEquals(phone, SPUtils.get(context(), "tel", ""));
        assertEquals(user.userId, SPUtils.get(context(), "userId", ""));
        // 200 means the server accepts the token that the screen stored.
        assertEquals(200, myInfo(token()));
    }

    @Test
    public void logInWithPassword() throws Exception {
        String phone = "13910000002";
        BackendServer.User user = newUser(phone);
        LoginActivity login = launch(LoginActivity.class);
        // The same view toggles between the two modes, and its label offers the other mode.
        click(login, R.id.password_login);
        assertEquals("使用验证码登录", text(login, R.id.password_login));
        type(login, R.id.phone, phone);
        type(login, R.id.password, DEMO_PASSWORD);
        click(login, R.id.login);
        waitUntil("login", login::isFinishing);
        assertEquals(user.nickName, SPUtils.get(context(), "nickName", ""));
        assertEquals(200, myInfo(token()));
    }

    @Test
    public void loginButtonAndFieldChecks() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        View button = login.findViewById(R.id.login);
        // The login button stays disabled until both the phone and the code (or the password) are
        // filled.
        assertFalse(button.isEnabled());
        // With no phone typed, only a toast appears and the countdown does not start, so the label
        // keeps its original text.
        click(login, R.id.get_code);
        assertEquals("请输入手机号码", lastToast());
        assertEquals("获取验证码", text(login, R.id.get_code));
        type(login, R.id.phone, "13910000009");
        assertFalse(button.isEnabled());
        // Whitespace-only input counts as empty.
        type(login, R.id.code, "   ");
        assertFalse("blank code", button.isEnabled());
        type(login, R.id.code, "123456");
        assertTrue(button.isEnabled());
        // Password mode needs the password instead of the code.
        click(login, R.id.password_login);
        // The forgot-password link appears only in password mode.
        assertEquals(View.VISIBLE, login.findViewById(R.id.forget_passwod).getVisibility());
        assertFalse(button.isEnabled());
        type(login, R.id.password, "x");
        assertTrue(button.isEnabled());
        // A blank phone disables the button again, even with the password filled.
        type(login, R.id.phone, " ");
        assertFalse("blank phone", button.isEnabled());
        // A number with no account: the server's message is shown and the countdown is undone.
        click(login, R.id.password_login);
        type(login, R.id.phone, "13910000009");
        click(login, R.id.get_code);
        // The label returns to its original text once the server refuses the number, which is how
        // the test sees that the countdown was undone.
        waitUntil("send refused", () -> "获取验证码".equals(text(login, R.id.get_code)));
        assertEquals("该手机号未注册", lastToast());
        // Wrong password: the server's message, the screen stays, no session.
        click(login, R.id.password_login);
        type(login, R.id.phone, DEMO_PHONE);
        type(login, R.id.password, "wrong-password");
        click(login, R.id.login);
        waitUntil("refusal", () -> "手机号或密码错误".equals(lastToast()));
        assertFalse(login.isFinishing());
        assertEquals("", token());
    }

    @Test
    public void registerFromLogin() throws Exception {
        String phone = "13910000003";
        LoginActivity login = launch(LoginActivity.class);
        // right_tv on the login screen opens registration.
        click(login, R.id.right_tv);
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.phone, phone);
        click(register, R.id.get_code);
        waitUntil("code sent", () -> "发送成功".equals(lastToast()));
        type(register, R.id.code, SERVER.lastCode(phone, "register"));
        type(register, R.id.password, "abc123");
        // R.id.check is the agreement tickbox; the register button needs it ticked.
        click(register, R.id.check);
        click(register, R.id.register);
        waitUntil("registered", register::isFinishing);
        assertTrue("LoginSucceed closes Login too", login.isFinishing());
        BackendServer.User user = SERVER.findUserByPhone(phone);
        // The server keeps the password exactly as typed.
        assertEquals("abc123", user.password);
        assertEquals(user.userId, SPUtils.get(context(), "userId", ""));
        assertEquals(200, myInfo(token()));
    }

    @Test
    public void registerButtonNeedsAllFieldsAndAgreementAndSixCharPassword() throws Exception {
        String phone = "13910000008";
        RegisterActivity register = launch(RegisterActivity.class);
        View button = register.findViewById(R.id.register);
        click(register, R.id.get_code);
        assertEquals("请输入手机号码", lastToast());
        type(register, R.id.phone, phone);
        type(register, R.id.code, "123456");
        type(register, R.id.password, "12345");
        assertFalse("agreement not ticked", button.isEnabled());
        click(register, R.id.check);
        assertTrue(button.isEnabled());
        type(register, R.id.code, " ");
        assertFalse("blank code", button.isEnabled());
        type(register, R.id.code, "123456");
        click(register, R.id.register);
        // The refusal happens before any request: no dialog appears and the server has no account
        // for the number.
        assertEquals("请输入最少六位密码", lastToast());
        assertNull("nothing sent", lastDialog());
        assertFalse(register.isFinishing());
        assertNull(SERVER.findUserByPhone(phone));
        // Unticking the agreement disables the button again.
        click(register, R.id.check);
        assertFalse(button.isEnabled());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String phone = "13910000004";
        newUser(phone);
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.password_login);
        click(login, R.id.forget_passwod);
        ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
        View submit = reset.findViewById(R.id.sumbit);
        type(reset, R.id.phone, phone);
        click(reset, R.id.get_code);
        waitUntil("code sent", () -> "发送成功".equals(lastToast()));
        type(reset, R.id.code, SERVER.lastCode(phone, "reset"));
        type(reset, R.id.new_password, "654321");
        // Submit stays disabled until the confirmation field is filled as well.
        assertFalse(submit.isEnabled());
        // The screen leaves the match check to the server: its message shows and nothing changes.
        type(reset, R.id.affirm_password, "654329");
        assertTrue(submit.isEnabled());
        click(reset, R.id.sumbit);
        waitUntil("refusal", () -> "两次输入的密码不一致".equals(lastToast()));
        assertFalse(reset.isFinishing());
        type(reset, R.id.affirm_password, "654321");
        click(reset, R.id.sumbit);
        waitUntil("reset", reset::isFinishing);
        assertEquals("修改密码成功", lastToast());
        // A non-empty token from logging in with the new password shows that the server stored it.
        assertFalse(login("13910000004", "654321").isEmpty());
    }

    @Test
    public void logOutFromSettings() throws Exception {
        newUser("13910000005");
        String old = token();
        MainActivity main = launch(MainActivity.class);
        // The settings entry is reached from the 我的 tab of Home.
        StartJobsTest.tab(main, "我的");
        click(main, R.id.user_set_ly);
        SetActivity settings = follow(main, SetActivity.class);
        click(settings, R.id.exit_account);
        AlertDialog confirm = (AlertDialog) lastDialog();
        // The confirmation dialog must show the exit_makesure string before its positive button is
        // pressed.
        assertTrue(StartApp.visibleTexts(confirm.getWindow().getDecorView()).contains(settings.getString(R.string.exit_makesure)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("logged out", settings::isFinishing);
        assertEquals("", token());
        // The old token now gets 1000 (not logged in), so logging out also ended the session on
        // the server, not just in SPUtils.
        assertEquals(1000, myInfo(old));
    }

    @Test
    public void cancelAccount() throws Exception {
        String phone = "13910000006";
        newUser(phone);
        SetActivity settings = launch(SetActivity.class);
        click(settings, R.id.cancel_account);
        CancelAccountActivity cancel = follow(settings, CancelAccountActivity.class);
        click(cancel, R.id.sumbit);
        ApplyCancelAccountActivity apply = follow(cancel, ApplyCancelAccountActivity.class);
        // Exactly ten characters, the shortest reason that is accepted.
        type(apply, R.id.fankui_ed, "0123456789");
        click(apply, R.id.sumbit);
        waitUntil("cancelled", apply::isFinishing);
        assertEquals("注销账号成功", lastToast());
        // A successful cancellation closes the whole chain of screens opened from settings.
        assertTrue(cancel.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals("", token());
        assertEquals("99", SERVER.findUserByPhone(phone).status);
        // A cancelled account can no longer log in by password.
        assertNotEquals(200, passwordLogin(phone, DEMO_PASSWORD));
    }

    @Test
    public void cancelReasonMustHold10To200Characters() throws Exception {
        String phone = "13910000007";
        newUser(phone);
        ApplyCancelAccountActivity apply = launch(ApplyCancelAccountActivity.class);
        View submit = apply.findViewById(R.id.sumbit);
        assertFalse(submit.isEnabled());
        // Ten spaces keep submit disabled.
        type(apply, R.id.fankui_ed, "          ");
        assertFalse("blank reason", submit.isEnabled());
        // Each of these is refused on click with the same toast. Nine characters is too short, the
        // spaced one has 15 characters before trimming but still counts as 9, and 201 is one over
        // the limit. Each reason string is also the assertion message, so a failure names it.
        for (String reason : new String[] {"012345678", "   012345678   ", "x".repeat(201)}) {
            type(apply, R.id.fankui_ed, reason);
            click(apply, R.id.sumbit);
            assertEquals(reason, "请输入10-200字内容", lastToast());
        }
        assertFalse(apply.isFinishing());
        assertEquals("1", SERVER.findUserByPhone(phone).status);
        // 200 characters, the upper bound, is accepted.
        type(apply, R.id.fankui_ed, "x".repeat(200));
        click(apply, R.id.sumbit);
        waitUntil("cancelled", apply::isFinishing);
        assertEquals("99", SERVER.findUserByPhone(phone).status);
    }

    private static String token() {
        // An empty string means no session is stored.
        return (String) SPUtils.get(context(), "token", "");
    }

    /** The server's answer code for the profile request sent with this token (1000 = not logged in). */
    private static int myInfo(String token) throws Exception {
        // Overwrites the stored token so that SendData sends this one; the stored session stays
        // changed after the call.
        SPUtils.put(context(), "token", token);
        String body = Api.getDefault().getMyInfo(SendData.getSendData(new HashMap<>(), context())).execute().body().string();
        return new JSONObject(body).getInt("code");
    }

    /**
     * Unlike AppTestSupport.login, it returns only the server's answer code and stores nothing, so
     * it also works for a refused login.
     */
    private static int passwordLogin(String phone, String password) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        String body = Api.getDefault().loginByPhoneAndPassword(SendData.getSendData(map, context())).execute().body().string();
        return new JSONObject(body).getInt("code");
    }
}
