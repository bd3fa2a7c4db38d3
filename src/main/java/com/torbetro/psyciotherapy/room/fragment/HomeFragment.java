/*
 * Builds the home screen: banners, classifications, city-scoped products and a paged list of
 * posts, all shown through one HomeMoreAdapter. refreshData starts four asynchronous requests;
 * each callback bumps httpIndex and calls requestCompletion, which hands the latest post page to
 * the adapter and closes the progress dialog once the count reaches four. City changes and like
 * changes made elsewhere arrive as EventBus events, so registration in onCreate must stay paired
 * with unregistration in onDestroy. Tapping a post opens its details screen, and the like callback
 * toggles the like state through userFabulous.
 */
package com.torbetro.psyciotherapy.room.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.ChoicenessDetailsActivity;
import com.torbetro.psyciotherapy.room.activity.SelectCityActivity;
import com.torbetro.psyciotherapy.room.adapter.HomeMoreAdapter;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.base.BaseFragment;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.Banner;
import com.torbetro.psyciotherapy.room.bean.HomeChoiceness;
import com.torbetro.psyciotherapy.room.callback.HttpIndexCallback;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseRecyclerAdapter;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends BaseFragment implements OnItemClickListener, HttpIndexCallback {


    /**
     * Key under which newInstance stores the argument that onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private String mParam1;
    private MyPullRecyclerView moreRecycclerView;
    private static final int page_size=20;
    /**
     * Count of answered requests in the current round. refreshData zeroes it, and each of the four
     * callbacks adds one on success, error or failure, so requestCompletion can tell when all have
     * replied.
     */
    private int httpIndex;
    private HttpIndexCallback httpIndexCallback;
    /**
     * banners hold "url_name"/"img_url" maps and classifs hold "typeId"/"id" maps. The adapter
     * receives these same list objects, so the callbacks clear and refill them in place rather
     * than assigning new lists.
     */
    private ArrayList<HashMap<String, String>> banners, classifs;
    private ArrayList<IndexProductBean.DataBean> products;
    /**
     * Holds only the most recent page returned by selectedList; it is pushed to the adapter in
     * requestCompletion.
     */
    private List<HomeChoiceness.DataBean> requestData;
    private OnItemClickListener listener;
    /**
     * The list instance given to the adapter; the click handlers and the Fabulous event look up
     * posts in it by position or id.
     */
    private ArrayList<HomeChoiceness.DataBean> HomeChoicenessList;
    private HomeMoreAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private LinearLayout address_ly;
    /**
     * Stays "0" until a SelectCity event replaces it; indexProduct sends it, and refreshData
     * passes it to the adapter.
     */
    private String cityId     = "0";
    private TextView address_title;
    /**
     * Cached so the layout is inflated and the adapter built only once, even when onCreateView
     * runs again.
     */
    private View     rootView;

    public HomeFragment() {
    }

    /**
     * Stores param1 in the arguments bundle rather than a field, so Android restores it when it
     * recreates the fragment.
     */
    public static HomeFragment newInstance(String param1) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists are created here, before onCreateView passes them to the adapter, so this
        // order must hold.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
        //注册事件
        EventBus.getDefault().register(this);
        // Both point at this fragment; completion and item clicks are routed through these fields.
        httpIndexCallback = this;
        listener = this;
        banners = new ArrayList<>();
        products = new ArrayList<>();
        classifs = new ArrayList<>();
        HomeChoicenessList = new ArrayList<>();
        requestData=new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call; the listeners below are set again on every call
        // against the cached views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            //定位城市
            address_ly = rootView.findViewById(R.id.address_ly);
            address_title = rootView.findViewById(R.id.address_title);
            //刷新
            refreshLayout = rootView.findViewById(R.id.refreshLayout);
            materialHeader = rootView.findViewById(R.id.materialHeader);
            //列表
            moreRecycclerView = rootView.findViewById(R.id.moreRecycclerView);
            materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
            // cityId is copied at construction; later city changes reach the adapter only through
            // setCityNO in refreshData.
            adapter = new HomeMoreAdapter(mContext, HomeChoicenessList, banners, classifs, products, listener, cityId);
            adapter.setSmartRefreshLayout(refreshLayout);
            moreRecycclerView.setAdapter(adapter);
        }

        address_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectCityActivity.class);
                // The chosen city comes back as a SelectCity EventBus event, not as an activity
                // result.
                startActivity(intent);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshData();
            }
        });

        // A load-more fetches only selectedList. httpIndex is already at least 4 from the last
        // refresh, so the reply reports 5 or more, and requestCompletion pushes the new page at
        // once.
        moreRecycclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                adapter.addPageIndex();
                selectedList();
            }
        });

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The view type is looked up at position + 1, and only type 1000 opens details,
                // while the post itself is read from HomeChoicenessList at the unshifted position.
                int viewType = adapter.getItemViewType(position + 1);
                if (viewType == 1000) {
                    HomeChoiceness.DataBean dataBean = HomeChoicenessList.get(position);
                    Intent intent = new Intent(mContext, ChoicenessDetailsActivity.class);
                    intent.putExtra("user_id", dataBean.getUser_id());
                    intent.putExtra("id", dataBean.getId());
                    intent.putExtra("describe", dataBean.getDescribe());
                    intent.putExtra("fabulous", dataBean.getFabulous());
                    intent.putExtra("is_fabulous", dataBean.getIs_fabulous());
                    intent.putExtra("user_nickname", dataBean.getUser_nickname());
                    intent.putExtra("userImg", dataBean.getUserImg());
                    intent.putExtra("comment", dataBean.getComment());
                    List<String> imgList = dataBean.getImg_url();
                    // The cast needs getImg_url to return an ArrayList; any other List type throws
                    // ClassCastException here.
                    intent.putStringArrayListExtra("img_url", (ArrayList<String>) imgList);
                    mContext.startActivity(intent);
                }
            }
        });

        // The cached view may still be attached to the container from an earlier call; adding a
        // view that already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    protected void requestData() {
        showProgressDialog("", "");
        refreshData();
    }

    /**
     * Zeroes the counter and resets adapter paging, refresh and no-more-data state, then starts
     * four requests. Replies can arrive in any order, and the list update waits until all four
     * have reported.
     */
    private void refreshData() {
        httpIndex=0;
        adapter.setRefresh(true);
        adapter.setLoadMoreNoData(false);
        // Must come before selectedList, which reads the page index when it builds its request.
        adapter.resetPageIndex();
        adapter.setCityNO(cityId);
        getBanner();
        selectedList();
        classification();
        indexProduct();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SelectCity(EventCenter.SelectCity selectCity) {
        showProgressDialog("", "");
        String name = selectCity.getName();
        String cityNO = selectCity.getCityNO();
        address_title.setText(name);
        cityId = cityNO;
        refreshData();
    }

    /**
     * Sends empty parameters. On code 200 it replaces classifs with typeId/id pairs in server
     * order. A non-JSON body or a missing "code" key leaves the list as it was, and exceptions are
     * only printed.
     */
    private void classification() {
        Map<String, Object> params = new HashMap<>();
        final String sendData = SendData.getSendData(params, mContext);
        Call<ResponseBody> call = Api.getDefault().classification(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The count rises before parsing, so a reply that fails to parse still counts
                // toward the four.
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(mContext, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        ResponseBody body = response.body();
                        // string() consumes the response body, so it can be read only once.
                        String res = body.string();
                        if (AppUtils.isJsonObject(res)) {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject.has("code")) {
                                int code = jsonObject.getInt("code");
                                if (code == 200) {
                                    classifs.clear();
                                    String data = jsonObject.getString("data");
                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        String typeId = jsonArray.getJSONObject(i).getString("typeId");
                                        String id = jsonArray.getJSONObject(i).getString("id");
                                        hashMap.put("typeId", typeId);
                                        hashMap.put("id", id);
                                        classifs.add(hashMap);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.e(t.getLocalizedMessage());
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    /**
     * Sends the current cityId. On code 200 the products list is replaced; any other code shows
     * the server message and keeps the old products.
     */
    private void indexProduct() {
        Map<String, Object> params = new HashMap<>();
        params.put("cityId", cityId);
        final String sendData = SendData.getSendData(params, mContext);
        Call<ResponseBody> call = Api.getDefault().indexProduct(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(mContext, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        ResponseBody body = response.body();
                        String res = body.string();
                        if (AppUtils.isJsonObject(res)) {
                            Gson g = new Gson();
                            IndexProductBean indexProductBean = g.fromJson(res, IndexProductBean.class);
                            if (indexProductBean.getCode() == 200) {
                                products.clear();
                                products.addAll(indexProductBean.getData());
                            } else {
                                Toast.makeText(mContext, indexProductBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed call also counts, so one failing request does not keep the others'
                // results from being shown.
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
                KLog.e(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Fetches the page the adapter currently points to and ends the pull-to-refresh animation on
     * any reply. Page 0 with no rows sets total pages to 0, turns on no-more-data and returns
     * without touching requestData. A later empty page, for example page 3, sets total pages to 3,
     * turns the flag on and leaves requestData empty.
     */
    private void selectedList() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", adapter.getPageIndex());
        final String sendData = SendData.getSendData(params, mContext);
        Call<ResponseBody> call = Api.getDefault().selectedList(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                httpIndex++;
                refreshLayout.finishRefresh();
                HttpResultCode httpResultCode = new HttpResultCode(mContext, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        ResponseBody body = response.body();
                        String res = body.string();
                        Gson g = new Gson();
                        HomeChoiceness homeChoiceness = g.fromJson(res, HomeChoiceness.class);
                        if (homeChoiceness.getCode() == 200) {
                            // This early return skips the call at the end of the method, so it
                            // reports completion itself.
                            if (adapter.getPageIndex() == 0 && homeChoiceness.getData().size() == 0) {
                                httpIndexCallback.requestCompletion(httpIndex);
                                adapter.setTotalPage(adapter.getPageIndex());
                                adapter.setLoadMoreNoData(true);
                                return;
                            } else {
                                // Any non-empty page, or an empty page beyond 0, first sets total
                                // pages to 10000; the check below can then lower it.
                                adapter.setTotalPage(10000);
                            }
                            if (adapter.getPageIndex() != 0 && homeChoiceness.getData().size() <= 0) {
                                adapter.setTotalPage(adapter.getPageIndex());
                                adapter.setLoadMoreNoData(true);
                            }

                            // The list is replaced, not extended, so requestData holds only the
                            // page just fetched.
                            requestData.clear();
                            requestData.addAll(homeChoiceness.getData());

                        } else {
                            Toast.makeText(mContext, homeChoiceness.getMessage(), Toast.LENGTH_LONG).show();
                            // This call is made here because the return skips the final call
                            // below.
                            httpIndexCallback.requestCompletion(httpIndex);
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached after a successful parse, a parse exception or a non-success HTTP
                // result.
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.e(t.getLocalizedMessage());
                refreshLayout.finishRefresh();
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        HomeChoiceness.DataBean dataBean = HomeChoicenessList.get(position);
        String is_fabulous = dataBean.getIs_fabulous();
        if (is_fabulous.equals("1")) {
            //  取消点赞
            userFabulous("2", dataBean.getId(), dataBean);
        } else {
            //  去点赞
            userFabulous("1", dataBean.getId(), dataBean);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Fabulous(EventCenter.Fabulous fabulous) {
        String relation_id = fabulous.getRelation_id();
        String status = fabulous.getStatus();

        for (int i = 0; i < HomeChoicenessList.size(); i++) {
            HomeChoiceness.DataBean dataBean = HomeChoicenessList.get(i);
            String id = dataBean.getId();
            if (id.equals(relation_id)) {
                if (status.equals("2")) {
                    dataBean.setIs_fabulous("0");
                    int count = Integer.parseInt(dataBean.getFabulous()) - 1;
                    dataBean.setFabulous("" + count);
                } else {
                    dataBean.setIs_fabulous("1");
                    int count = Integer.parseInt(dataBean.getFabulous()) + 1;
                    dataBean.setFabulous("" + count);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /*
     * status=2(取消点赞)，status=1(点赞)
     * */
    private void userFabulous(String status, String relation_id, final HomeChoiceness.DataBean dataBean) {
        showProgressDialog("", "");
        Map<String, Object> params = new HashMap<>();
        params.put("relation_id", relation_id);
        params.put("status", status);
        params.put("type", "1");
        String sendData = SendData.getSendData(params, mContext);
        Call<ResponseBody> call = Api.getDefault().userFabulous(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (dataBean.getIs_fabulous().equals("1")) {
                    dataBean.setIs_fabulous("0");
                    int count = Integer.parseInt(dataBean.getFabulous()) - 1;
                    dataBean.setFabulous("" + count);
                } else {
                    dataBean.setIs_fabulous("1");
                    int count = Integer.parseInt(dataBean.getFabulous()) + 1;
                    dataBean.setFabulous("" + count);
                }
                adapter.notifyDataSetChanged();
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.e(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Sends empty parameters. On code 200 banners are rebuilt from url_name/img_url in server
     * order; any other code shows the server message and keeps the old banners.
     */
    private void getBanner() {
        Map<String, Object> params = new HashMap<>();
        String sendData = SendData.getSendData(params, mContext);
        Call<ResponseBody> call = Api.getDefault().getBanner(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(mContext, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        ResponseBody body = response.body();
                        String res = body.string();
                        if (AppUtils.isJsonObject(res)) {
                            Gson g = new Gson();
                            Banner banner = g.fromJson(res, Banner.class);
                            if (banner.getCode() == 200) {
                                banners.clear();
                                List<Banner.DataBean> data = banner.getData();
                                for (int i = 0; i < data.size(); i++) {
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    Banner.DataBean dataBean = data.get(i);
                                    hashMap.put("url_name", dataBean.getUrl_name());
                                    hashMap.put("img_url", dataBean.getImg_url());
                                    banners.add(hashMap);
                                }
                            } else {
                                Toast.makeText(mContext, banner.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }


    @Override
    public void requestCompletion(int httpIndex) {
        if (httpIndex >= 4) {
            adapter.setPullData(requestData);
            dismissProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
