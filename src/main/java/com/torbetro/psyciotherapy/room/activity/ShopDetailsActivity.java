/*
 * Shows one store's details page: its header (name, hours, address, logo, dial button) plus short
 * lists of its service products, employees and reviews. The header comes from the launching intent
 * when the "from" extra is empty, or from a store-info request otherwise. The three list requests
 * start together from getHttpData. Each of their callbacks bumps the shared httpIndex counter and
 * calls requestCompletion. Once the count reaches three, the progress dialog is dismissed and the
 * three adapters are refreshed at once. An EventBus BackHome event closes the page, and the
 * subscription lasts from onCreate to onDestroy.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CommentAdapter;
import com.torbetro.psyciotherapy.room.adapter.ShopPeonAdapter;
import com.torbetro.psyciotherapy.room.adapter.ShopServiveAdapter;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.Comment;
import com.torbetro.psyciotherapy.room.bean.Employee;
import com.torbetro.psyciotherapy.room.callback.HttpIndexCallback;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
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
 * Acts as its own HttpIndexCallback and OnItemClickListener, so request callbacks and adapter
 * clicks come back into this activity.
 */
public class ShopDetailsActivity extends BaseActivity implements HttpIndexCallback, OnItemClickListener {
    private ImageView back;
    /**
     * Empty or missing means the intent already carries all store fields; any other value makes
     * onCreate fetch them by Id instead.
     */
    private String from;
    private TextView shop_title;
    private TextView more_service;
    private TextView all_comment;
    private TextView time;
    private TextView shop_address;
    private TextView peon_num;//员工人数
    private ImageView shop_iv;
    private ImageView call_phone;
    /**
     * These three lists are handed to the adapters in onCreate and filled in place by the request
     * callbacks, so adapters see new rows only after requestCompletion notifies them.
     */
    private List<Employee.DataBean> employees;
    private ArrayList<IndexProductBean.DataBean> products;
    /**
     * tempcomments holds the at most two reviews kept from the response; it is passed to the
     * comment adapter via setPullData, while comments is the list given at construction.
     */
    private List<Comment.DataBean.ListBean> comments, tempcomments;

    private MyRecyclerView servceRecyclerView;//服务产品
    private MyRecyclerView peonRecyclerView;//员工头像
    private MyRecyclerView commentRecycerView;//评论
    private ShopServiveAdapter shopServiveAdapter;
    private ShopPeonAdapter shopPeonAdapter;
    private CommentAdapter commentAdapter;

    private HttpIndexCallback httpIndexCallback;
    private OnItemClickListener listener;
    /**
     * Counts finished list requests, whether they succeeded or failed. It is never reset, so
     * getHttpData is meant to run once per activity instance.
     */
    private int httpIndex;

    /**
     * Store id, sent as storeId in every request and forwarded to the "all services" and "all
     * comments" screens.
     */
    private String Id;
    private String Logo;
    private String Name;
    private String Address;
    private String Telephone;//电话
    private String OpenTime;
    private String CloseTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 23 on, content is laid out under a transparent status bar instead of below a
        // coloured one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //透明状态栏
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_shop_details);
        // Registered here and unregistered in onDestroy, so BackHome events reach this page only
        // while it exists.
        EventBus.getDefault().register(this);
        httpIndexCallback = this;
        listener = this;
        // Must run before the adapters and requests below, which all read Id and from.
        getIntentStr();
        employees = new ArrayList<>();
        products = new ArrayList<>();
        comments = new ArrayList<>();
        tempcomments = new ArrayList<>();
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shop_iv = findViewById(R.id.shop_iv);
        call_phone = findViewById(R.id.call_phone);
        shop_title = findViewById(R.id.shop_title);
        time = findViewById(R.id.time);
        shop_address = findViewById(R.id.shop_address);
        more_service = findViewById(R.id.more_service);
        all_comment = findViewById(R.id.all_comment);
        peon_num = findViewById(R.id.peon_num);
        servceRecyclerView = findViewById(R.id.servceRecyclerView);
        peonRecyclerView = findViewById(R.id.peonRecyclerView);
        commentRecycerView = findViewById(R.id.commentRecycerView);
        // Turning off nested scrolling keeps these lists from taking part in nested scroll with an
        // enclosing scrolling parent.
        servceRecyclerView.setNestedScrollingEnabled(false);
        peonRecyclerView.setNestedScrollingEnabled(false);
        commentRecycerView.setNestedScrollingEnabled(false);
        shopServiveAdapter = new ShopServiveAdapter(this, products);
        servceRecyclerView.setAdapter(shopServiveAdapter);
        shopPeonAdapter = new ShopPeonAdapter(this, "", employees, listener);
        peonRecyclerView.setAdapter(shopPeonAdapter);
        commentAdapter = new CommentAdapter(this, comments, 1);
        commentRecycerView.setAdapter(commentAdapter);
        // With no "from" extra the header is filled straight from intent values; otherwise it
        // waits for getStoreInfo's reply.
        if (TextUtils.isEmpty(from)) {
            setDetailsInfo();
        } else {
            getStoreInfo();
        }
        more_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //更多服务
                Intent intent = new Intent(ShopDetailsActivity.this, AllServiceActivity.class);
                intent.putExtra("Id", Id);
                startActivity(intent);
            }
        });
        all_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //更多评论
                Intent intent = new Intent(ShopDetailsActivity.this, AllCommentActivity.class);
                intent.putExtra("Id", Id);
                startActivity(intent);
            }
        });
        // Starts the three list requests after the adapters exist, since their completion handler
        // notifies those adapters.
        getHttpData();
    }

    /**
     * Missing extras come back as null, which the header then shows as the text "null".
     */
    private void getIntentStr() {
        from = getIntent().getStringExtra("from");
        Id = getIntent().getStringExtra("Id");
        Logo = getIntent().getStringExtra("Logo");
        Name = getIntent().getStringExtra("Name");
        Address = getIntent().getStringExtra("Address");
        Telephone = getIntent().getStringExtra("Telephone");
        OpenTime = getIntent().getStringExtra("OpenTime");
        CloseTime = getIntent().getStringExtra("CloseTime");
    }

    private void setDetailsInfo() {
        shop_title.setText(Name);
        // For example OpenTime "09:00" and CloseTime "21:00" give "周一到周日：09:00 - 21:00".
        time.setText("周一到周日：" + OpenTime + " - " + CloseTime);
        shop_address.setText("详细地址：" + Address);
        // Logo is a path appended to the image base URL; course_template is shown while loading
        // and on error.
        GlideUtils.loadCourseImage(this, HttpUrlUtil.APP_IMG_URL + Logo, R.drawable.course_template, R.drawable.course_template, shop_iv);
        call_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + Telephone));
                startActivity(intent);
            }
        });
    }

    private void getHttpData() {
        // One dialog covers all three requests; requestCompletion dismisses it after the third
        // reply.
        showProgressDialog("", "", false);
        getProductList();
        getEmployeeList();
        getProductCommentList();
    }

    /*服务产品列表*/
    private void getProductList() {
        Map<String, Object> map = new HashMap<>();
        map.put("storeId", Id);
        // Only the first page is asked for, since the page shows at most three items.
        map.put("page", "0");
        String sendData = SendData.getSendData(map, this);
        Call<ResponseBody> call = Api.getDefault().getProductList(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Counted before the body is checked, so a failed status or a parse exception
                // still advances the count toward three.
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(ShopDetailsActivity.this, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        String s = response.body().string();
                        if (AppUtils.isJsonObject(s)) {
                            Gson gson = new Gson();
                            IndexProductBean data = gson.fromJson(s, IndexProductBean.class);
                            if (data.getCode() == 200) {
                                products.clear();
                                // Keeps indices 0 to 2: a list of 5 products yields the first 3, a
                                // list of 2 is copied whole.
                                if (data.getData().size() <= 2) {
                                    products.addAll(data.getData());
                                } else {
                                    /*最多显示前三项*/
                                    for (int i = 0; i < data.getData().size(); i++) {
                                        if (i <= 2) {
                                            products.add(data.getData().get(i));
                                        }
                                    }
                                }
                                // The "more services" link is hidden only when the store has no
                                // products at all.
                                if (products.size() <= 0) {
                                    more_service.setVisibility(View.GONE);
                                } else {
                                    more_service.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtil.showLong(ShopDetailsActivity.this, data.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on every path, so one bad reply cannot leave the dialog showing forever.
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.e(t.getLocalizedMessage());
                // Failures count as finished too, letting the page settle with whatever the other
                // requests loaded.
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    /*获取员工列表(头像)*/
    private void getEmployeeList() {
        Map<String, Object> map = new HashMap<>();
        map.put("storeId", Id);
        String sendData = SendData.getSendData(map, this);
        Call<ResponseBody> call = Api.getDefault().getEmployeeList(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(ShopDetailsActivity.this, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        String s = response.body().string();
                        if (AppUtils.isJsonObject(s)) {
                            Gson gson = new Gson();
                            Employee data = gson.fromJson(s, Employee.class);
                            if (data.getCode() == 200) {
                                employees.clear();
                                // The employee list is shown in full, with no cap; the count label
                                // is taken from the same list, for example 4 employees gives "
                                // (4人)".
                                employees.addAll(data.getData());
                                peon_num.setText("  (" + employees.size() + "人)");
                            } else {
                                ToastUtil.showLong(ShopDetailsActivity.this, data.getMessage());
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

    /*获取商品评论列表*/
    private void getProductCommentList() {
        Map<String, Object> map = new HashMap<>();
        map.put("storeId", Id);
        map.put("page", "0");
        String sendData = SendData.getSendData(map, this);
        Call<ResponseBody> call = Api.getDefault().getProductCommentList(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Same counting rule as the other two requests: incremented first, then
                // requestCompletion on every path.
                httpIndex++;
                HttpResultCode httpResultCode = new HttpResultCode(ShopDetailsActivity.this, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        String s = response.body().string();
                        if (AppUtils.isJsonObject(s)) {
                            Gson gson = new Gson();
                            Comment data = gson.fromJson(s, Comment.class);
                            if (data.getCode() == 200) {
                                tempcomments.clear();
                                //店铺详情中最多显示两条评论，显示更多需要点击更多评论查看
                                if (data.getData().getList().size() <= 1) {
                                    tempcomments.addAll(data.getData().getList());
                                    all_comment.setVisibility(View.GONE);
                                } else {
                                    for (int i = 0; i < data.getData().getList().size(); i++) {
                                        if (i <= 1){
                                            tempcomments.add(data.getData().getList().get(i));
                                        }
                                    }
                                    all_comment.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtil.showLong(ShopDetailsActivity.this, data.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // tempcomments reaches the adapter only in requestCompletion, not here.
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // No body to read on failure; only the counter and completion callback matter.
                httpIndex++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    /*根据storeId获取门店信息*/
    private void getStoreInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("storeId", Id);
        String sendData = SendData.getSendData(map, this);
        Call<ResponseBody> call = Api.getDefault().getStoreInfo(sendData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                HttpResultCode httpResultCode = new HttpResultCode(ShopDetailsActivity.this, response);
                if (httpResultCode.isSuccess()) {
                    try {
                        String s = response.body().string();
                        if (AppUtils.isJsonObject(s)) {
                            // Parsed by hand with JSONObject; the "data" field is read as a string
                            // and parsed again as an object.
                            JSONObject jObject = new JSONObject(s);
                            if (jObject.has("code")) {
                                int code = jObject.getInt("code");
                                if (code == 200) {
                                    String data = jObject.getString("data");
                                    JSONObject dataobj = new JSONObject(data);
                                    // getString throws if any key is missing. The catch below then
                                    // leaves the header fields unfilled for that key and all keys
                                    // after it, and setDetailsInfo is not called.
                                    Name = dataobj.getString("Name");
                                    OpenTime = dataobj.getString("OpenTime");
                                    CloseTime = dataobj.getString("CloseTime");
                                    Logo = dataobj.getString("Logo");
                                    Address = dataobj.getString("Address");
                                    Telephone = dataobj.getString("Telephone");
                                    // Reuses the same header code as the intent path, now with
                                    // server values.
                                    setDetailsInfo();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void requestCompletion(int requestIndex) {
        // Three is the number of requests started by getHttpData; each reply adds one, so the
        // third reply, in any order, triggers the refresh.
        if (requestIndex >= 3) {
            dismissProgressDialog();
            shopServiveAdapter.notifyDataSetChanged();
            shopPeonAdapter.notifyDataSetChanged();
            // The comment adapter is set to show no further pages and no footer, since this page
            // shows only the first two reviews and the rest live on the "all comments" screen.
            commentAdapter.setTotalPage(0);
            commentAdapter.setLoadMoreNoData(true);//没有更多数据
            // Hands over the trimmed review list built in getProductCommentList.
            commentAdapter.setPullData(tempcomments);
            commentAdapter.setFooterCount(0);//不要屏幕下的提示
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position) {}

    /**
     * Runs on the main thread, so it can call finish directly when a BackHome event is posted
     * anywhere in the app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BackHome(EventCenter.BackHome backHome) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, so no BackHome event is delivered to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
