package com.torbetro.psyciotherapy.room.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.ChooseToShopTimeAdapter;
import com.torbetro.psyciotherapy.room.base.BaseFragment;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择上门时间：one day's time slots in a grid. No API serves slots, so every day offers the same
 * half-hour slots from 09:00 to 20:30. A tap posts SelectToShopTime (ChooseToShopTimeActivity then
 * clears every day's selection) and then marks the tapped slot.
 */
public class ChooseToShopTimeFragment extends BaseFragment {

    private static final String ARG_DATE = "date";
    private static final int FIRST_HOUR = 9;
    private static final int LAST_HOUR = 20;
    private static final int SPAN_COUNT = 4;

    /** The day (yyyy-MM-dd) this page shows. */
    private String date;
    /** Slots as maps: "title" = "HH:mm", "select" = "1" selected / "0" not. */
    private final ArrayList<HashMap<String, String>> times = new ArrayList<>();
    private View v;
    private RecyclerView recyclerView;
    private ChooseToShopTimeAdapter adapter;

    public static ChooseToShopTimeFragment newInstance(String date) {
        ChooseToShopTimeFragment fragment = new ChooseToShopTimeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            date = getArguments().getString(ARG_DATE);
        }
        if (times.isEmpty()) {
            for (int hour = FIRST_HOUR; hour <= LAST_HOUR; hour++) {
                times.add(slot(String.format(Locale.US, "%02d:00", hour)));
                times.add(slot(String.format(Locale.US, "%02d:30", hour)));
            }
        }
    }

    private static HashMap<String, String> slot(String title) {
        HashMap<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("select", "0");
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_choose_to_shop_time, container, false);
            recyclerView = v.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, SPAN_COUNT));
            adapter = new ChooseToShopTimeAdapter(mContext, times, new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Posted first: the activity's subscriber runs now (same thread) and clears
                    // every page, this one included; then the tapped slot is marked.
                    EventBus.getDefault().post(new EventCenter.SelectToShopTime());
                    times.get(position).put("select", "1");
                    adapter.notifyDataSetChanged();
                }
            });
            recyclerView.setAdapter(adapter);
        }
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
            parent.removeView(v);
        }
        return v;
    }

    @Override
    protected void requestData() {
        // Slots are fixed; nothing to load.
    }

    /**
     * Unmarks every slot of this day.
     */
    public void clearSelcet() {
        for (HashMap<String, String> map : times) {
            map.put("select", "0");
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
