/*
 * Builds a day picker: it skips the first of the dates from DateUtil.getFetureDays(8) and makes
 * one tab and one ChooseToShopTimeFragment for each remaining date, in a ViewPager linked to the
 * custom TabLayout. The activity registers on EventBus in onCreate and unregisters in onDestroy.
 * Each SelectToShopTime event clears the selection in every date fragment.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.ViewPagerFragmentPagerAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.fragment.ChooseToShopTimeFragment;
import com.torbetro.psyciotherapy.room.tablayout.TabLayout;
import com.torbetro.psyciotherapy.room.utils.DateUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 选择上门时间
 */
public class ChooseToShopTimeActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView price, affirm;
    private TabLayout mtablyout;
    private ViewPager viewpager;
    private ArrayList<Fragment> fragments;
    private ViewPagerFragmentPagerAdapter tabStripAdapter;
    private ArrayList<String> userChannelList;
    private ArrayList<String> tabTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_to_shop_time);
        EventBus.getDefault().register(this);

        fragments = new ArrayList<>();
        userChannelList = new ArrayList<>();
        tabTexts = new ArrayList<>();

        //设置toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//不显示标题

        price = findViewById(R.id.price);
        affirm = findViewById(R.id.affirm);
        mtablyout = findViewById(R.id.mtablyout);
        viewpager = findViewById(R.id.viewpager);
        // The adapter shares userChannelList and fragments, which initFragment fills before it
        // attaches the adapter.
        tabStripAdapter = new ViewPagerFragmentPagerAdapter(getSupportFragmentManager(), userChannelList, fragments);

        initFragment();
    }


    /**
     * fragment
     */
    private void initFragment() {
        // Index 0 is skipped. Each label splits the date on "-" and uses parts 1 and 2: parts [y,
        // m, d] give "m.d", a line break, then the week name.
        ArrayList<String> dates = DateUtil.getFetureDays(8);
        for (int i = 0; i < dates.size(); i++) {
            if (i != 0) {
                String currentDate = dates.get(i);
                String week = DateUtil.dateToWeek(currentDate);
                String[] dateStrings = currentDate.split("-");

                String tabMonthDay = dateStrings[1] + "." + dateStrings[2];
                tabTexts.add(tabMonthDay + "\n" + week);
            }
        }

        for (String tabText:tabTexts) {
            // The +1 makes up for the skipped first date. indexOf returns the first match, so this
            // mapping holds only while the tab texts differ.
            ChooseToShopTimeFragment fragment = ChooseToShopTimeFragment.newInstance(dates.get(tabTexts.indexOf(tabText)+1));
            fragments.add(fragment);
            userChannelList.add(tabText);
        }

        viewpager.setAdapter(tabStripAdapter);
        tabStripAdapter.notifyDataSetChanged();

        // Converts a 4dp gap between pages to pixels.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewpager.setPageMargin(margin);
        // Keeps every date page alive, so each fragment keeps its state while tabs change.
        viewpager.setOffscreenPageLimit(fragments.size());
        mtablyout.setupWithViewPager(viewpager);
    }

    //返回键
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ChooseToShopTimeActivity.this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //选择时间
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SelectToShopTime(EventCenter.SelectToShopTime event){
        for (int i=0;i<fragments.size();i++){
            // The cast holds because initFragment adds only ChooseToShopTimeFragment instances.
            ChooseToShopTimeFragment f= (ChooseToShopTimeFragment) fragments.get(i);
            f.clearSelcet();
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
