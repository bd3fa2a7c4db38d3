/*
 * Shows one tab of a paged order list: fetches pages from the server with the tab's status value
 * and hands them to OrderStateAdapter, which holds the page index, total page, no-more-data flag
 * and countdown timers. Pull-to-refresh resets the adapter's page index and reloads, while
 * scrolling to the end advances the index and fetches the next page. Each response is parsed into
 * OrderListItem, status "1" orders get a countdown from a 900-unit window, and the 待付款 and 已退款
 * tabs filter the page before it reaches the adapter. Row buttons come back through onItemClick,
 * which opens other screens or confirms a cancel. EventBus events, registered in onCreate and
 * unregistered in onDestroy, hide the list or mark commented orders, and a successful cancel posts
 * a RefreshOrder event.
 */
package com.torbetro.psyciotherapy.room.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.AffirmOrderActivity;
import com.torbetro.psyciotherapy.room.activity.ApplyRefundActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.activity.LookOrderCommentActivity;
import com.torbetro.psyciotherapy.room.activity.OrderCommentActivity;
import com.torbetro.psyciotherapy.room.activity.RefundDetailsActivity;
import com.torbetro.psyciotherapy.room.activity.ShopDetailsActivity;
import com.torbetro.psyciotherapy.room.adapter.OrderStateAdapter;
import com.torbetro.psyciotherapy.room.base.BaseFragment;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.OrderListItem;
import com.torbetro.psyciotherapy.room.callback.OrderListItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseRecyclerAdapter;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.CustomDialogUitl;
import com.torbetro.psyciotherapy.room.utils.DateUtil;
import com.torbetro.psyciotherapy.room.utils.SPUtils;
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
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 订单状态Fragment
 */
public class OrderStateFragment extends BaseFragment implements OrderListItemClickListener {

    /**
     * Argument key for the tab label that ends up in mParam1.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the value stored in status and sent to the server as the "status" filter.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Server page length: a page with fewer than 20 rows is treated as the last one, whatever the
     * tab's filter keeps of it.
     */
    private static final int page_size = 20;
    /**
     * Tab label: chooses the filtering branch in getOrderList, is passed to the adapter, and
     * decides whether a code 1000 reply opens the login screen.
     */
    private String mParam1;
    /**
     * Same list instance given to the adapter's constructor; onItemClick and SumbitComment read
     * rows from it by position or id.
     */
    private List<OrderListItem.DataBean> datas = new ArrayList<>();
    private String status;
    /**
     * Set to this in onCreate so that it is already non-null when onCreateView passes it to the
     * adapter.
     */
    private OrderListItemClickListener listItemClickListener;


    /**
     * Both values go into the arguments Bundle, so onCreate can read them back when the fragment
     * is recreated.
     */
    public static OrderStateFragment newInstance(String param1, String param2) {
        OrderStateFragment fragment = new OrderStateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers for EventBus events here; onDestroy must unregister, or the bus keeps a reference
     * to the destroyed fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            status = getArguments().getString(ARG_PARAM2);
        }
        EventBus.getDefault().register(this);
        listItemClickListener = this;
    }

    /**
     * Root view kept across onCreateView calls, so the views are looked up and the loading layout
     * shown only the first time.
     */
    private View v;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private MyPullRecyclerView recyclerView;
    private LinearLayout loading_ly;
    private LinearLayout empty_ly;
    private ImageView empty_iv;
    private TextView empty_tv;
    private OrderStateAdapter adapter;

    /**
     * Every call builds a fresh adapter over the cached views and the shared datas list, then
     * wires refresh, load-more and item-click listeners to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_order_state, container, false);
            refreshLayout = v.findViewById(R.id.refreshLayout);
            materialHeader = v.findViewById(R.id.materialHeader);
            recyclerView = v.findViewById(R.id.recyclerView);
            loading_ly = v.findViewById(R.id.loading_ly);
            loading_ly.setVisibility(View.VISIBLE);
            empty_ly = v.findViewById(R.id.empty_ly);
            empty_iv = v.findViewById(R.id.empty_iv);
            empty_tv = v.findViewById(R.id.empty_tv);
        }
        materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
        empty_tv.setText("暂无记录");
        // The page index and timers live in the adapter, so getOrderList and onDestroy work with
        // whichever adapter was built last.
        adapter = new OrderStateAdapter(mContext, datas, mParam1, listItemClickListener);
        adapter.setSmartRefreshLayout(refreshLayout);
        recyclerView.setAdapter(adapter);
        // The no-more-data flag is cleared and the page index reset before fetching, so a refresh
        // always reloads from the first page.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                adapter.setRefresh(true);
                adapter.setLoadMoreNoData(false);
                adapter.resetPageIndex();
                getOrderList();
            }
        });
        // The index is advanced before the request, so getOrderList asks for the next page rather
        // than the current one again.
        recyclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                adapter.addPageIndex();
                getOrderList();
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (position == datas.size()) {
                }
            }
        });
        // A cached view may still belong to an earlier container; Android throws
        // IllegalStateException when a view that has a parent is added again, so it is detached
        // first.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
            parent.removeView(v);
        }


        return v;
    }

    /**
     * The first fetch uses whatever page index the adapter currently holds.
     */
    @Override
    protected void requestData() {
        getOrderList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Sends the adapter's page index and the tab's status, then fills the adapter from the reply;
     * refresh, load-more and requestData all end up here.
     */
    private void getOrderList() {
        Map<String, Object> map = new HashMap<>();
        map.put("page", adapter.getPageIndex());
        map.put("status", status);
        String sendData = SendData.getSendData(map, mContext);
        Api.getDefault().getOrderList(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Loading layout and refresh spinner are cleared on every reply, before any check,
                // so neither stays on screen after a failing body.
                loading_ly.setVisibility(View.GONE);
                refreshLayout.finishRefresh();
                HttpResultCode code = new HttpResultCode(mContext, response);
                if (code.isSuccess()) {
                    try {
                        String bodys = response.body().string();
                        if (AppUtils.isJsonObject(bodys)) {
                            JSONObject jsonObject = new JSONObject(bodys);
                            // The app code inside the JSON is checked separately from the HTTP
                            // result: 200 carries data, 1000 clears the login token, anything else
                            // only shows the message.
                            if (jsonObject.getInt("code") == 200) {
                                OrderListItem orderListItem = new Gson().fromJson(bodys, OrderListItem.class);
                                // Only an empty first page hides the list; an empty later page
                                // falls through and is handled by the short-page check below.
                                if (adapter.getPageIndex() == 0 && orderListItem.getData().size() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    return;
                                }
                                recyclerView.setVisibility(View.VISIBLE);
                                // The total page starts at 10000 for every reply and is lowered to
                                // the current index only when a short page shows the end.
                                adapter.setTotalPage(10000);
                                // For status "1" the remaining time is 900 minus the time since
                                // the order was placed, e.g. nowTime 1000 and creation 400 give
                                // 600 elapsed and a countdown of 300, while 950 elapsed gives 0.
                                for (int i = 0; i < orderListItem.getData().size(); i++) {
                                    if (orderListItem.getData().get(i).getStatus().equals("1")) {
                                        long create = DateUtil.dateToStamp(orderListItem.getData().get(i).getOrderTime());
                                        // nowTime and the stamp from DateUtil.dateToStamp must use
                                        // the same unit, since their difference is compared
                                        // directly with 900.
                                        if ((orderListItem.getNowTime() - create) < 900) {
                                            orderListItem.getData().get(i).setCuuntTime(900 - (orderListItem.getNowTime() - create));
                                        } else {
                                            orderListItem.getData().get(i).setCuuntTime(0);
                                        }
                                    }
                                }
                                // Tab labels are compared as exact strings; a tab matching neither
                                // 待付款 nor 已退款 gets the server page unfiltered.
                                if (mParam1.equals("待付款")) {
                                    List<OrderListItem.DataBean> list = new ArrayList<>();
                                    for (int i = 0; i < orderListItem.getData().size(); i++) {
                                        // In the 待付款 tab an order stays listed only when its
                                        // countdown is between 1 and 900. Expired orders
                                        // (0) are dropped from this page.
                                        if (orderListItem.getData().get(i).getCuuntTime() > 0 && orderListItem.getData().get(i).getCuuntTime() <= 900) {
                                            list.add(orderListItem.getData().get(i));
                                        }
                                    }
                                    adapter.setPullData(list);
                                    // The end-of-list test uses the server's page size, not the
                                    // filtered count, so a full server page of 20 that filters
                                    // down to 19 still lets the next page load.
                                    if (orderListItem.getData().size() < page_size) {
                                        adapter.setTotalPage(adapter.getPageIndex());
                                        adapter.setLoadMoreNoData(true);
                                    }
                                } else if (mParam1.equals("已退款")) {
                                    List<OrderListItem.DataBean> list = new ArrayList<>();
                                    for (int i = 0; i < orderListItem.getData().size(); i++) {
                                        // The test is on the refund text, so only exactly "0.00"
                                        // counts as no refund; a value written as "0" would be
                                        // kept.
                                        if (!orderListItem.getData().get(i).getRefund().equals("0.00")) {
                                            list.add(orderListItem.getData().get(i));
                                            Log.v("orderdebug", "dsds" + orderListItem.getData().get(i).getRefund());
                                        }
                                    }
                                    adapter.setPullData(list);
                                    if (orderListItem.getData().size() < page_size) {
                                        adapter.setTotalPage(adapter.getPageIndex());
                                        adapter.setLoadMoreNoData(true);
                                    }
                                } else {
                                    // Here the end-of-list check runs before the data is set,
                                    // whereas the two filtered branches set data first.
                                    if (orderListItem.getData().size() < page_size) {
                                        adapter.setTotalPage(adapter.getPageIndex());
                                        adapter.setLoadMoreNoData(true);
                                    }
                                    adapter.setPullData(orderListItem.getData());
                                }
                            } else if (jsonObject.getInt("code") == 1000) {
                                SPUtils.remove(mContext, "token");
                                if (mParam1.equals("全部")) {
                                    startActivity(new Intent(mContext, LoginActivity.class));

                                }
                                Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // On a network failure the loading and refresh indicators are cleared as well, and the
            // page index moved by load-more is not rolled back.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading_ly.setVisibility(View.GONE);
                refreshLayout.finishRefresh();
                KLog.v(t.getLocalizedMessage());

            }
        });
    }


    /**
     * Returns the status filter read from the arguments; null if the fragment was made without
     * arguments.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The adapter exists only after onCreateView, hence the null check before its countdown timers
     * are cancelled.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.cancelAllTimers();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The click string picks the action, and position indexes datas, so it must match the row's
     * place in that shared list.
     */
    @Override
    public void onItemClick(final int position, String click) {
        final OrderListItem.DataBean item = datas.get(position);
        if (click.equals("退款")) {
            Intent apply = new Intent(mContext, ApplyRefundActivity.class);
            apply.putExtra("orderId", item.getId());
            apply.putExtra("PayableAmount", item.getPayableAmount());
            apply.putExtra("storeName", item.getStoreName());
            apply.putExtra("productName", item.getProductName());
            apply.putExtra("OrderTime", item.getOrderTime());
            mContext.startActivity(apply);
        } else if (click.equals("评论")) {
            Intent intent = new Intent(mContext, OrderCommentActivity.class);
            intent.putExtra("orderId", item.getId());
            intent.putExtra("storeId", item.getStoreId());
            intent.putExtra("storeName", item.getStoreName());
            // Started with request code 20, but onActivityResult only calls super; the row is
            // updated through the SumbitComment event instead.
            startActivityForResult(intent, 20);
        } else if (click.equals("查看评论")) {
            Intent intent = new Intent(mContext, LookOrderCommentActivity.class);
            intent.putExtra("orderId", item.getId());
            intent.putExtra("storeName", item.getStoreName());
            startActivity(intent);
        } else if (click.equals("继续支付")) {
            // The "form" extra set to "aginPay" tells AffirmOrderActivity to pay for this existing
            // order using its id and payable amount.
            Intent pay = new Intent(mContext, AffirmOrderActivity.class);
            pay.putExtra("Id", item.getId());
            pay.putExtra("form", "aginPay");
            pay.putExtra("Name", item.getProductName());
            pay.putExtra("shopTitle", item.getStoreName());
            pay.putExtra("OriginalPrice", item.getPayableAmount());

            mContext.startActivity(pay);
        } else if (click.equals("取消订单")) {
            // The left button only closes the dialog; only the right button sends the cancel
            // request for the captured item.
            final CustomDialogUitl dialogUitl = new CustomDialogUitl(mContext);
            dialogUitl.setCenterMessShow();
            dialogUitl.setMessage("您确定要取消当前订单么？");
            dialogUitl.setLeftClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogUitl.dismiss();
                }
            });
            dialogUitl.setRightClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelOrder(item.getId(), position);
                    dialogUitl.dismiss();
                }
            });
            dialogUitl.show();

        } else if (click.equals("再来一单")) {
            Intent shop = new Intent(mContext, ShopDetailsActivity.class);
            shop.putExtra("Id", item.getStoreId());
            shop.putExtra("from", "agin");
            startActivity(shop);
        } else if (click.equals("查看详情")) {
            Intent details = new Intent(mContext, RefundDetailsActivity.class);
            details.putExtra("orderId", item.getId());
            startActivity(details);
        }
    }

    /**
     * autoRefresh plays the refresh animation and calls the OnRefreshListener set in onCreateView,
     * so the page index is reset before reloading.
     */
    public void RefreshOrder() {
        refreshLayout.autoRefresh();//刷新
    }

    /**
     * Delivered on the main thread because it changes the visibility of a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitSucceed(EventCenter.ExitSucceed succeed) {
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Every row whose id matches is set to status "9" and is_comment 1, then the whole list is
     * redrawn; with no match only the redraw happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SumbitComment(EventCenter.SumbitComment comment) {
        String orderId = comment.getOrderId();
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getId().equals(orderId)) {
                datas.get(i).setStatus("9");
                datas.get(i).setIs_comment(1);
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Shows a progress dialog that both callbacks close; on success the list is not edited locally
     * but a RefreshOrder event is posted for listeners to reload.
     */
    private void cancelOrder(String orderId, final int position) {
        showProgressDialog("", "");
        Map<String, Object> map = new HashMap<>();
        map.put("orderId", orderId);
        String sendData = SendData.getSendData(map, mContext);
        Api.getDefault().cancelOrder(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                HttpResultCode hrc = new HttpResultCode(mContext, response);
                if (hrc.isSuccess()) {
                    try {
                        String body = response.body().string();
                        if (AppUtils.isJsonObject(body)) {
                            JSONObject jsonObject = new JSONObject(body);
                            // The has checks avoid a JSONException when a key is missing; a reply
                            // without code and message shows nothing.
                            if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new EventCenter.RefreshOrder());
                            } else if (jsonObject.has("message")) {
                                Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * Only forwards to super, so the result of the comment screen opened with code 20 is not read
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
