/*
 * Shows a store's products as a list that grows page by page, for the store whose id arrives in
 * the "Id" intent extra. onCreate wires the views and adapter, then installs a pull-to-refresh
 * listener and a load-more listener before fetching the first page. Both listeners change paging
 * state held in the adapter and then call getProductList, which sends storeId and the adapter's
 * current page and passes the returned items to the adapter. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy, and a BackHome event closes it.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.AllServiveAdapter;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllServiceActivity extends BaseActivity {

    /**
     * Store id from the intent extra, sent as "storeId" on every page request; it is not checked
     * for null.
     */
    private String Id;
    /**
     * Backing list handed to the adapter at construction, so the activity and adapter start from
     * the same list object.
     */
    private ArrayList<IndexProductBean.DataBean> products;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private MyPullRecyclerView recyclerView;
    private AllServiveAdapter adapter;
    private Toolbar toolbar;
    private LinearLayout loading_ly;
    private LinearLayout empty_ly;
    private ImageView empty_iv;
    private TextView empty_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_service);
        EventBus.getDefault().register(this);
        products = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Id = getIntent().getStringExtra("Id");

        refreshLayout = findViewById(R.id.refreshLayout);
        materialHeader = findViewById(R.id.materialHeader);
        materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
        recyclerView = findViewById(R.id.recyclerView);
        loading_ly = findViewById(R.id.loading_ly);
        empty_ly = findViewById(R.id.empty_ly);
        empty_iv = findViewById(R.id.empty_iv);
        empty_tv = findViewById(R.id.empty_tv);

        adapter = new AllServiveAdapter(this, products);
        // The adapter gets the refresh layout as well as the data.
        adapter.setSmartRefreshLayout(refreshLayout);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh resets the no-data flag and the page index before fetching, so the
                // request built in getProductList asks for the reset page rather than the last one
                // loaded.
                adapter.setRefresh(true);
                adapter.setLoadMoreNoData(false);
                adapter.resetPageIndex();
                getProductList();
            }
        });

        recyclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                // The index is advanced before the fetch because getProductList reads it from the
                // adapter when it builds the request.
                adapter.addPageIndex();
                getProductList();
            }
        });

        // The blocking progress dialog is shown only for this first load; refresh and load-more
        // rely on their own indicators, and both callbacks dismiss the dialog.
        showProgressDialog("", "", false);
        getProductList();
    }

    private void getProductList() {
        Map<String, Object> map = new HashMap<>();
        map.put("storeId", Id);
        map.put("page", adapter.getPageIndex());
        String sendData = SendData.getSendData(map, this);
        Api.getDefault().getProductList(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The refresh spinner and dialog are stopped before the success check, so
                        // they end whatever the server returns.
                        refreshLayout.finishRefresh();
                        dismissProgressDialog();
                        if (new HttpResultCode(AllServiceActivity.this, response).isSuccess()) {
                            try {
                                String body = response.body().string();
                                if (AppUtils.isJsonObject(body)) {
                                    IndexProductBean bean = new Gson().fromJson(body, IndexProductBean.class);
                                    if (bean.getCode() == 200) {
                                        // An empty first page returns early, so the adapter is
                                        // left untouched.
                                        if (adapter.getPageIndex() == 0 && bean.getData().size() == 0) {
                                            return;
                                        }
                                        // The total page is first set to 10000 and then lowered
                                        // when the page is short, so a full page keeps paging
                                        // open.
                                        adapter.setTotalPage(10000);
                                        // With 20 items per page, a short reply such as 7 items on
                                        // page 2 sets the total page to 2 and marks that no more
                                        // data remains.
                                        if (bean.getData().size() < 20) {
                                            adapter.setTotalPage(adapter.getPageIndex());
                                            adapter.setLoadMoreNoData(true);
                                        }
                                        adapter.setPullData(bean.getData());
                                    } else {
                                        ToastUtil.showLong(AllServiceActivity.this, bean.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        KLog.e(t.getLocalizedMessage());
                        refreshLayout.finishRefresh();
                        dismissProgressDialog();
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button finishes the activity; the item is still passed to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BackHome(EventCenter.BackHome backHome) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so the bus no longer holds this finished
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
