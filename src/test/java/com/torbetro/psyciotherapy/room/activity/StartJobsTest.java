/*
 * Robolectric tests of the app's start: SplashActivity's consent dialog and agreement page,
 * MainActivity's bottom tabs and the login their orders tab needs, recreation, the two-press back
 * exit, and the edition check that offers an update. Tests launch activities, act on views, then
 * inspect the next started intent, the shown dialogs and which fragments are visible. The tab
 * helper finds a bottom-bar entry by its label with a depth-first search and taps its nearest
 * clickable ancestor. The dispatcher helper reaches the app's OkHttp dispatcher by reflection so a
 * test can wait until no request is running or queued.
 */
package com.torbetro.psyciotherapy.room.activity;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.StartApp;
import com.torbetro.psyciotherapy.room.fragment.HomeFragment;
import com.torbetro.psyciotherapy.room.fragment.MeFragment;
import com.torbetro.psyciotherapy.room.fragment.OrderFragment;
import com.torbetro.psyciotherapy.room.http.HttpClient;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import server.BackendServer;

/** Consent dialog (decline), terms pages, tabs, double-back exit, update check. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void declineClosesAppAndAsksAgainNextLaunch() {
        SplashActivity splash = launch(SplashActivity.class);
        Dialog consent = lastDialog();
        // Back must leave the consent showing; only its buttons answer it.
        consent.onBackPressed();
        assertTrue("back does not dismiss the consent", consent.isShowing());
        consent.findViewById(R.id.cance).performClick();
        // Declining finishes the splash without starting anything, and isFirstStart reads false,
        // which also holds when the key was never written.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(false, SPUtils.get(context(), "isFirstStart", false));

        launch(SplashActivity.class);
        // A second launch must show a new consent dialog, not the old instance.
        assertNotSame(consent, lastDialog());
        assertTrue(lastDialog().isShowing());
    }

    @Test
    public void agreementOpensServerPageInActionUrlActivity() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        lastDialog().findViewById(R.id.agreement).performClick();
        ActionUrlActivity page = follow(splash, ActionUrlActivity.class);
        String url = SERVER.baseUrl() + "/agreement.html";
        // The agreement loads from the server in ActionUrlActivity's WebView; the page is also
        // fetched directly to check its title.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>用户协议</title>"));
        }
        assertFalse("the consent stays until answered", splash.isFinishing());
    }

    @Test
    public void tabsSwitchAndOrdersNeedLogin() throws Exception {
        MainActivity main = launch(MainActivity.class);
        tab(main, "订单");
        // Logged out, the orders tab starts login and leaves the home fragment shown.
        follow(main, LoginActivity.class);
        assertTrue(shown(main, HomeFragment.class));
        assertFalse(shown(main, OrderFragment.class));

        login(DEMO_PHONE, DEMO_PASSWORD);
        tab(main, "订单");
        assertTrue(shown(main, OrderFragment.class));
        assertFalse(shown(main, HomeFragment.class));
        // Logged in, the orders tab starts no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        tab(main, "我的");
        assertTrue(shown(main, MeFragment.class));
        assertFalse(shown(main, OrderFragment.class));
        assertEquals(demoUser().nickName, text(main, R.id.nike_name));
        // The Me tab sets a transparent status bar and Home sets it back to white.
        assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());
        tab(main, "首页");
        assertTrue(shown(main, HomeFragment.class));
        assertFalse(shown(main, MeFragment.class));
        assertEquals(Color.WHITE, main.getWindow().getStatusBarColor());
    }

    /** Made again (rotation, process restore): one set of tabs, home shown alone, and the tabs still switch. */
    @Test
    public void recreatedMainScreenShowsHomeAlone() {
        // Built without an explicit intent and set up through resume before being recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tab(controller.get(), "我的");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        // After recreation the fragment manager must hold exactly one HomeFragment.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
        assertTrue(shown(main, HomeFragment.class));
        assertFalse(shown(main, MeFragment.class));
        tab(main, "我的");
        assertTrue(shown(main, MeFragment.class));
        assertFalse(shown(main, HomeFragment.class));
    }

    @Test
    public void doubleBackWithinTwoSecondsExits() {
        MainActivity main = launch(MainActivity.class);
        String hint = main.getString(R.string.exit_hint);
        long first = System.currentTimeMillis();
        // onKeyDown reports the first press as handled, shows the hint and keeps the activity
        // open.
        assertTrue(back(main));
        assertEquals(hint, lastToast());
        assertFalse(main.isFinishing());
        // The app reads the wall clock: after more than 2 s the next press only shows the hint again.
        waitUntil("2 s to pass", () -> System.currentTimeMillis() - first > 2100);
        // Clearing the recorded toasts makes the next check see a newly shown hint, not the
        // earlier one.
        ShadowToast.reset();
        back(main);
        assertEquals(hint, lastToast());
        assertFalse(main.isFinishing());
        // This press comes well within two seconds of the one before, so the activity finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateOfferedOnlyForNewerServerEdition() throws Exception {
        MainActivity main = launch(MainActivity.class);
        Dispatcher http = dispatcher();
        // The edition check is done once the app's dispatcher has no running or queued calls; with
        // the server edition unchanged no update dialog appears.
        waitUntil("edition check", () -> http.runningCallsCount() + http.queuedCallsCount() == 0);
        assertNull(updateDialog());

        BackendServer.Edition edition = SERVER.edition();
        int old = edition.versionCode;
        // The server edition is raised by one so a new launch sees a newer version; the finally
        // block restores it because SERVER is shared by later tests.
        edition.versionCode = old + 1;
        try {
            MainActivity again = launch(MainActivity.class);
            waitUntil("update dialog", () -> updateDialog() != null);
            AlertDialog update = updateDialog();
            // The positive button must start an ACTION_VIEW intent for the server's apk address.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(Uri.parse(SERVER.baseUrl() + "/app.apk"), download.getData());
            // The apk address must answer 200 with the Android package MIME type.
            HttpURLConnection served = (HttpURLConnection) new URL(download.getData().toString()).openConnection();
            assertEquals(200, served.getResponseCode());
            assertEquals("application/vnd.android.package-archive", served.getContentType());
            served.disconnect();
        } finally {
            edition.versionCode = old;
        }
    }

    /** The shown dialog offering the server's edition, or null. */
    private static AlertDialog updateDialog() {
        // Scans every dialog shown so far and matches the one still showing whose visible texts
        // include the edition's name line.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && StartApp.visibleTexts(d.getWindow().getDecorView())
                    .contains("发现新版本 " + SERVER.edition().versionName)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Calls onKeyDown directly with a back key-down event and returns whether the activity handled
     * it.
     */
    private static boolean back(MainActivity main) {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Looks at the first fragment of the given type; false when there is none.
     */
    private static boolean shown(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.isVisible();
            }
        }
        return false;
    }

    /** Taps the bottom bar tab with this label. */
    static void tab(MainActivity main, String label) {
        // The label is a TextView that is not itself clickable, so the loop climbs to the first
        // clickable ancestor; the label must exist in the bar.
        View view = find(main.findViewById(R.id.bottom_navigation_bar), label);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order; contentEquals compares the label with the view's
     * CharSequence text.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's http client: its dispatcher tells when no request is left. */
    private static Dispatcher dispatcher() throws Exception {
        // The HttpClient field named singleton holds the Retrofit instance; its call factory is
        // the OkHttpClient whose dispatcher counts calls.
        Field single = HttpClient.class.getDeclaredField("singleton");
        single.setAccessible(true);
        Retrofit retrofit = (Retrofit) single.get(HttpClient.getIns(SERVER.baseUrl()));
        return ((OkHttpClient) retrofit.callFactory()).dispatcher();
    }
}
