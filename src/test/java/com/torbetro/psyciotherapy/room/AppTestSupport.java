package com.torbetro.psyciotherapy.room;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Shared by the tests: the backend replacement in this JVM, and waiting for the app's requests. */
public final class AppTestSupport {

    public static final String DEMO_PHONE = "13800000000";
    public static final String DEMO_PASSWORD = "123456";
    public static final BackendServer SERVER = startServer();

    private AppTestSupport() {
    }

    private static BackendServer startServer() {
        // The app reads its backend address from these settings when its http classes load.
        try {
            BackendServer server = BackendServer.start(0);
            System.setProperty("app.base.url", server.baseUrl());
            System.setProperty("app.img.url", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper while the app's requests go to the server, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Logs in by password through the app's own request code and stores the session as LoginActivity does. */
    public static String login(String phone, String password) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        String body = Api.getDefault().loginByPhoneAndPassword(SendData.getSendData(map, context())).execute().body().string();
        JSONObject data = new JSONObject(body).getJSONObject("data");
        SPUtils.put(context(), "token", data.getString("token"));
        SPUtils.put(context(), "nickName", data.getJSONObject("user").getString("nickName"));
        return data.getString("token");
    }

    /** Registers a new account through the app's own request code (code read from the server) and logs it in. */
    public static BackendServer.User newUser(String phone) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        Api.getDefault().sendCode(SendData.getSendData(map, context())).execute().body().close();
        map = new HashMap<>();
        map.put("phone", phone);
        map.put("code", SERVER.lastCode(phone, "register"));
        map.put("password", DEMO_PASSWORD);
        Api.getDefault().register(SendData.getSendData(map, context())).execute().body().close();
        login(phone, DEMO_PASSWORD);
        return SERVER.findUserByPhone(phone);
    }

    /** Plays the payment service: sends the server the notice that an order was paid ("pay") or refunded ("refund"). */
    public static void notice(String kind, String orderId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + "/notify/" + kind).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("orderId=" + orderId).getBytes(StandardCharsets.UTF_8));
        c.getInputStream().close();
    }

    /**
     * The app's static state outlives a test under Robolectric: drop the event subscribers left by the finished
     * test's screens. Call from @After.
     */
    public static void reset() throws Exception {
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static BackendServer.User demoUser() {
        return SERVER.findUserByPhone(DEMO_PHONE);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    /** Starts the activity that the given one started last, with the intent it built. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return launch(expected, next);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
