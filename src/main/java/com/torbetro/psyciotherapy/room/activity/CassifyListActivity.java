/*
 * Lists the stores of one category, given by the "typeId" extra, and narrows them by the "CityNO"
 * extra. Tapping a store opens ShopDetailsActivity with that store's details as extras. A category
 * bar toggles the selected_ly panel and rotates an arrow. The toolbar home button and the back key
 * first close an open panel, and only then finish. getStoreList runs once from onCreate, and only
 * when typeId is non-empty. It fills the lists field, which the adapter shares, then sets the
 * empty view and refreshes the adapter. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy, and a BackHome event closes it.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CassifyListAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.Store;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 分类门店列表
 */

public class CassifyListActivity extends BaseActivity implements OnItemClickListener {

    private Toolbar toolbar;
    private TextView title_tv;
    private LinearLayout cassify_select;
    private TextView cassify;
    private ImageView cassify_arrow;
    private LinearLayout selected_ly;
    private RelativeLayout selected1;
    private RelativeLayout selected2;
    private RelativeLayout selected3;
    private RelativeLayout selected4;
    /**
     * Kept as a field because the click listener, the home button and the back key all use it to
     * turn the arrow back down.
     */
    private Animation downRotate;
    private String title;
    private OnItemClickListener listener;
    private MyRecyclerView recyclerView;
    /**
     * Shared with the adapter, so the response handler changes this list and then calls
     * notifyDataSetChanged.
     */
    private List<Store.DataBean> lists;
    private CassifyListAdapter adapter;
    private LinearLayout empty_ly;
    private ImageView empty_iv;
    private TextView empty_tv;
    private String typeId;
    /**
     * City filter; "0" disables filtering, and any other value is matched as a prefix of each
     * store's city number.
     */
    private String CityNO;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cassify_list);
        EventBus.getDefault().register(this);
        // The activity itself receives item clicks from the adapter through onItemClick.
        listener = this;
        lists = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Missing extras become "", so the later isEmpty check, CityNO.equals and startsWith never
        // see null.
        title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title") : "";
        id = getIntent().getStringExtra("id") != null ? getIntent().getStringExtra("id") : "";
        typeId = getIntent().getStringExtra("typeId") != null ? getIntent().getStringExtra("typeId") : "";
        CityNO = getIntent().getStringExtra("CityNO") != null ? getIntent().getStringExtra("CityNO") : "";
        empty_ly = findViewById(R.id.empty_ly);
        empty_iv = findViewById(R.id.empty_iv);
        // The shared empty layout is given the no-store image and text for this screen.
        empty_iv.setBackgroundResource(R.drawable.no_shop);
        empty_tv = findViewById(R.id.empty_tv);
        empty_tv.setText("暂无门店");
        title_tv = findViewById(R.id.title_tv);
        title_tv.setText(title);
        cassify_select = findViewById(R.id.cassify_select);
        cassify = findViewById(R.id.cassify);
        cassify_arrow = findViewById(R.id.cassify_arrow);
        selected_ly = findViewById(R.id.selected_ly);
        selected1 = findViewById(R.id.selected1);
        selected2 = findViewById(R.id.selected2);
        selected3 = findViewById(R.id.selected3);
        selected4 = findViewById(R.id.selected4);
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new CassifyListAdapter(this, lists, listener);
        recyclerView.setAdapter(adapter);


        // Only the opening click uses this animation, so it stays local. setFillAfter on both
        // animations keeps the arrow at its end angle after the animation stops.
        final Animation rotate = AnimationUtils.loadAnimation(this, R.anim.arr_up_rotate);
        rotate.setFillAfter(true);
        downRotate = AnimationUtils.loadAnimation(this, R.anim.arr_downn_rotate);
        downRotate.setFillAfter(true);
        cassify_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's visibility is the only open/closed state; the arrow animation is
                // chosen from it on each click.
                if (selected_ly.getVisibility() == View.VISIBLE) {
                    selected_ly.setVisibility(View.GONE);
                    cassify_arrow.startAnimation(downRotate);
                } else {
                    cassify_arrow.startAnimation(rotate);
                    selected_ly.setVisibility(View.VISIBLE);
                }
            }
        });
        // Without a category id no request is made and the empty view shows immediately.
        if (TextUtils.isEmpty(typeId)) {
            empty_ly.setVisibility(View.VISIBLE);
        } else {
            empty_ly.setVisibility(View.GONE);
            getStoreList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first closes an open panel, just as the back key does, and only then leaves
                // the screen.
                if (selected_ly.getVisibility() == View.VISIBLE) {
                    selected_ly.setVisibility(View.GONE);
                    cassify_arrow.startAnimation(downRotate);
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getStoreList() {
        showProgressDialog("", "", false);
        Map<String, Object> map = new HashMap<>();
        // Only page "0" is requested; this screen has no load-more path.
        map.put("page", "0");
        map.put("typeIds", typeId);
        String sendData = SendData.getSendData(map, this);
        Api.getDefault().getStoreList(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dismissProgressDialog();
                        if (new HttpResultCode(CassifyListActivity.this, response).isSuccess()) {
                            try {
                                String body = response.body().string();
                                if (AppUtils.isJsonObject(body)) {
                                    JSONObject object = new JSONObject(body);
                                    // getInt throws if "code" is missing, and the catch below
                                    // absorbs it; the dialog was already dismissed above.
                                    if (object.getInt("code") == 200) {
                                        Store store = new Gson().fromJson(body, Store.class);
                                        // With "0" every store is kept. Otherwise CityNO "31"
                                        // keeps a store with city number "3101" and drops "3201",
                                        // and an empty CityNO keeps all, since every string starts
                                        // with "".
                                        if (CityNO.equals("0")) {
                                            // Appends to lists rather than replacing it; the list
                                            // starts empty because getStoreList is called once.
                                            lists.addAll(store.getData());
                                        } else {
                                            List<Store.DataBean> list = new ArrayList<>();
                                            for (int i = 0; i < store.getData().size(); i++) {
                                                if (store.getData().get(i).getCityNO().startsWith(CityNO)) {
                                                    list.add(store.getData().get(i));
                                                }
                                            }
                                            lists.addAll(list);
                                        }
                                        // The empty view reflects the count after filtering, so a
                                        // city with no matching stores shows it too.
                                        if (lists.size() == 0) {
                                            empty_ly.setVisibility(View.VISIBLE);
                                        } else {
                                            empty_ly.setVisibility(View.GONE);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        ToastUtil.showLong(CassifyListActivity.this, object.getString("message"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // On failure the dialog is dismissed and the failure is logged; the list
                        // and empty view are left as they were.
                        dismissProgressDialog();
                        KLog.e(t.getLocalizedMessage());
                    }
                });
    }

    @Override
    public void onItemClick(int position) {
        // The position indexes lists, the same list the adapter displays.
        Store.DataBean dataBean = lists.get(position);
        // The extras carry the tapped store's id, logo, name, address, phone and opening hours
        // under these keys.
        Intent intent = new Intent(this, ShopDetailsActivity.class);
        intent.putExtra("Id", dataBean.getId());
        intent.putExtra("Logo", dataBean.getLogo());
        intent.putExtra("Name", dataBean.getName());
        intent.putExtra("Address", dataBean.getAddress());
        intent.putExtra("Telephone", dataBean.getTelephone());
        intent.putExtra("OpenTime", dataBean.getOpenTime());
        intent.putExtra("CloseTime", dataBean.getCloseTime());
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, since repeats are ignored. It closes an open panel
        // or finishes, and returns true to consume the key. Every other key returns false without
        // calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (selected_ly.getVisibility() == View.VISIBLE) {
                selected_ly.setVisibility(View.GONE);
                cassify_arrow.startAnimation(downRotate);
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BackHome(EventCenter.BackHome backHome) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so the bus releases this activity when it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
