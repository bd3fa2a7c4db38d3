/*
 * Drives the app from its launcher entry under Robolectric, with its requests going to the in-JVM
 * backend that AppTestSupport starts. Each test launches SplashActivity, then follows the intent
 * it started on to MainActivity. The first-run path goes through the consent dialog and then polls
 * with waitUntil until Home's lists arrive from the backend. The later-launch path presets the
 * flag that the consent stores and checks the splash delay by advancing the main looper's clock.
 */
package com.torbetro.psyciotherapy.room;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.activity.MainActivity;
import com.torbetro.psyciotherapy.room.activity.SplashActivity;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher opens SplashActivity; accepting the consent leads to Home, filled from the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void firstRunConsentOpensHomeFilledFromBackend() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The launch intent comes from the manifest, so this checks that the launcher entry really
        // names SplashActivity and not just that the class exists.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = launch(SplashActivity.class, launcher);
        // The consent is the latest dialog shown. Accepting it stores isFirstStart as true, which
        // is what the second test presets to skip the dialog.
        lastDialog().findViewById(R.id.ok).performClick();
        assertEquals(true, SPUtils.get(context(), "isFirstStart", false));
        assertTrue(splash.isFinishing());

        MainActivity main = follow(splash, MainActivity.class);
        // The recommend list can be null until the layout that holds it is inflated, hence the
        // null checks. A count above 2 in the feed means at least one post arrived besides the
        // header and footer rows.
        waitUntil("home feed", () -> {
            RecyclerView recommend = main.findViewById(R.id.recommendRecyclerView);
            RecyclerView more = main.findViewById(R.id.moreRecycclerView);
            return recommend != null && recommend.getAdapter() != null && recommend.getAdapter().getItemCount() > 0
                    && more.getAdapter().getItemCount() > 2;
        });
        RecyclerView recommend = main.findViewById(R.id.recommendRecyclerView);
        // The seed data serves 7 recommended services nationwide.
        assertEquals(7, recommend.getAdapter().getItemCount());
        // header + 20 featured posts of page 0 + footer
        assertEquals(22, ((RecyclerView) main.findViewById(R.id.moreRecycclerView)).getAdapter().getItemCount());
        ViewPager banner = findPager(main.findViewById(R.id.bannerView));
        assertTrue(banner.getAdapter().getCount() >= 3);
        assertEquals("中医理疗", text(main, R.id.home_zhongyi));
    }

    @Test
    public void laterLaunchOpensHomeAfterOneSecondWithoutConsent() {
        SPUtils.put(context(), "isFirstStart", true);
        SplashActivity splash = launch(SplashActivity.class);
        assertNull(lastDialog());
        // Advancing by 900 ms and then 100 ms more pins the splash delay: nothing is started at
        // 900 ms, and Home is started by 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        follow(splash, MainActivity.class);
    }

    /**
     * Depth-first search for the first ViewPager under view, in child order, returning null when
     * there is none. The root passed in must itself be a ViewPager or a ViewGroup; children that
     * are not ViewGroups are skipped.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ViewPager found = findPager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
