/*
 * Fetches the city list from the server and lets the user pick one. The pick is posted on EventBus
 * as a SelectCity event and the screen closes. onCreate sets up the toolbar and an empty list,
 * hides the side bar, then calls getPosition. Only when the reply has code "200" does the callback
 * add a "全国" entry with number "0", append the server's cities, and attach the layout manager,
 * adapter, divider and click listener. onItemClick receives clicks through the activity itself and
 * indexes mDataList, the same list the adapter shows.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.SiteSort.PinyinComparator;
import com.torbetro.psyciotherapy.room.SiteSort.SortModel;
import com.torbetro.psyciotherapy.room.SiteSort.TitleItemDecoration;
import com.torbetro.psyciotherapy.room.adapter.SortAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.decoration.DividerItemDecoration;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.torbetro.psyciotherapy.room.views.WaveSideBar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectCityActivity extends BaseActivity implements SortAdapter.OnItemClickListener {
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private WaveSideBar mSideBar;
    private SortAdapter mAdapter;
    private LinearLayoutManager manager;
    private TitleItemDecoration mDecoration;
    private DividerItemDecoration itemDecoration;
    private PinyinComparator mComparator;
    // 城市列表展示的数据源
    private List<SortModel.DataBean> mDataList;
    private SortAdapter.OnItemClickListener onItemClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        // The activity is kept as a listener field so the anonymous network callback can hand it
        // to the adapter later.
        onItemClickListener = this;
        mDataList = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mComparator = new PinyinComparator();
        mRecyclerView = findViewById(R.id.recyclerView);
        mSideBar = findViewById(R.id.sideBar);
        // The letter side bar stays hidden, so the list is navigated only by scrolling.
        mSideBar.setVisibility(View.GONE);
        getPosition();

    }
    private void getPosition(){
        // The map is empty, so the request string is built from no parameters.
        final HashMap<String,Object> m = new HashMap<>();
        String data = SendData.getSendData(m,SelectCityActivity.this);
        Api.getDefault().position(data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (new HttpResultCode(SelectCityActivity.this,response).isSuccess()){
                    try {
                        String rsp = response.body().string();
                        if (AppUtils.isJsonObject(rsp)){
                            SortModel sortModel = new Gson().fromJson(rsp,SortModel.class);
                            // Here the code is compared as the string "200". Any other value shows
                            // the server message.
                            if (sortModel.getCode().equals("200")){
                                // This entry is added before the server data, so it is always at
                                // position 0 and the first server city is at position 1.
                                SortModel.DataBean dataBean = new SortModel.DataBean();
                                dataBean.setName("全国");
                                dataBean.setCityNO("0");
                                mDataList.add(dataBean);
                                mDataList.addAll(sortModel.getData());
                                // Until this point the RecyclerView has no layout manager or
                                // adapter. After a failure or a non-200 reply, the list stays
                                // blank.
                                manager = new LinearLayoutManager(SelectCityActivity.this);
                                manager.setOrientation(LinearLayoutManager.VERTICAL);
                                mRecyclerView.setLayoutManager(manager);
                                //设置Adapter
                                mAdapter = new SortAdapter(SelectCityActivity.this, mDataList);
                                mRecyclerView.setAdapter(mAdapter);
                                //添加分割线
                                itemDecoration = new DividerItemDecoration(SelectCityActivity.this, LinearLayoutManager.VERTICAL, 1, 0, new ColorDrawable(getResources().getColor(R.color.line_d)));
                                mRecyclerView.addItemDecoration(itemDecoration);
                                // The listener is attached only after the adapter exists. Clicks
                                // therefore reach onItemClick only when the list has loaded.
                                mAdapter.setOnItemClickListener(onItemClickListener);
                            }else {
                                ToastUtil.showLong(SelectCityActivity.this,sortModel.getMessage());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged. The user sees no message, and the list stays
                // blank.
                KLog.e(t.getLocalizedMessage());
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the same list the adapter was built from. For example, position 0
        // gives the name "全国" and city number "0".
        String cityNO  = mDataList.get(position).getCityNO();
        String cityName = mDataList.get(position).getName();
        // The event is posted before finish, so subscribers get the name and number as this screen
        // closes.
        EventBus.getDefault().post(new EventCenter.SelectCity(cityName,cityNO));
        finish();
    }
}
