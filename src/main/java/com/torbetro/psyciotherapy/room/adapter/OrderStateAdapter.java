/*
 * Fills a pull-to-refresh order list in which rows of view type 1000 each show one order and rows
 * of type 1002 show a footer whose text follows the load-more flag. Each order bind first hides
 * all seven action buttons. The status string then chooses which buttons, labels and colours show,
 * and for a pending-payment order the seconds left decide between a countdown and a cancelled
 * display. Button taps reach the listener as the bound position plus an action label, while a tap
 * on the row body opens the order details screen. Countdown timers live on view holders and are
 * also kept in a map so cancelAllTimers can stop them together.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.OrderDetailsActivity;
import com.torbetro.psyciotherapy.room.bean.OrderListItem;
import com.torbetro.psyciotherapy.room.callback.OrderListItemClickListener;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.DateUtil;

import java.util.List;

/**
 * Binds order rows and a footer row. An order's status string decides which action buttons show,
 * and a pending-payment order with 1 to 900 seconds left runs a countdown held on its view holder.
 */
public class OrderStateAdapter extends PullRefreshAdapter<OrderListItem.DataBean> {
    private Context context;
    /**
     * Receives every button tap as the bind-time position and a fixed Chinese action label; the
     * label is the only thing that tells the listener which action was tapped.
     */
    private OrderListItemClickListener listItemClickListener;
    /**
     * Timers keyed by the hash code of the countdown text view, so rebinding a holder overwrites
     * its entry instead of adding one; cancelAllTimers walks these.
     */
    private SparseArray<CountDownTimer> countDownMap;
    /**
     * Tab label given at construction; only status "11" reads it, where "全部" (all) keeps the row's
     * zong_ly block visible whatever the refund.
     */
    private String tabStr;
    /**
     * When true the footer shows the no-more-data text in place of the spinner; it is read only
     * while a footer row is bound.
     */
    private boolean loadMoreNoData;

    /**
     * The row layout goes to the base adapter; the timer map is created here so it exists for the
     * adapter's whole life.
     */
    public OrderStateAdapter(Context context, List<OrderListItem.DataBean> lists,String tabStr, OrderListItemClickListener listItemClickListener) {
        super(context,lists,R.layout.order_state_item);
        this.context=context;
        this.tabStr=tabStr;
        this.listItemClickListener=listItemClickListener;
        countDownMap = new SparseArray<>();
    }

    /**
     * Runs the base bind first, then fills the row by view type; types other than 1000 and 1002
     * get only the base bind.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int viewType = getItemViewType(position);
        if (viewType == 1000) {
            final OrderListItem.DataBean dataBean = getData().get(position);
            RelativeLayout onclick_ly=holder.findViewById(R.id.onclick_ly);
            LinearLayout zong_ly=holder.findViewById(R.id.zong_ly);
            TextView store_name=holder.findViewById(R.id.name);
            TextView right_state_tv=holder.findViewById(R.id.right_state_tv);
            TextView servce_name=holder.findViewById(R.id.servce_name);
            TextView servce_pice=holder.findViewById(R.id.servce_pice);
            TextView time=holder.findViewById(R.id.time);
            TextView tuikuan_bt=holder.findViewById(R.id.tuikuan_bt);
            TextView pay_bt=holder.findViewById(R.id.pay_bt);
            TextView comment_bt=holder.findViewById(R.id.comment_bt);
            TextView again_bt=holder.findViewById(R.id.again_bt);
            TextView look_comment_bt=holder.findViewById(R.id.look_comment_bt);
            TextView look_tuikuan=holder.findViewById(R.id.look_tuikuan);
            TextView cance_order=holder.findViewById(R.id.cance_order);
            RelativeLayout count_down_ly=holder.findViewById(R.id.count_down_ly);
            TextView count_down_tv=holder.findViewById(R.id.count_down_tv);
            // All buttons start hidden so each status branch below only turns on what it needs; a
            // status other than 1, 7, 9 or 11 therefore shows no action buttons.
            tuikuan_bt.setVisibility(View.GONE);
            pay_bt.setVisibility(View.GONE);
            comment_bt.setVisibility(View.GONE);
            look_comment_bt.setVisibility(View.GONE);
            look_tuikuan.setVisibility(View.GONE);
            cance_order.setVisibility(View.GONE);
            again_bt.setVisibility(View.GONE);

            store_name.setText(dataBean.getStoreName());
            servce_name.setText(dataBean.getProductName());
            // Html.fromHtml turns the entity into the yen sign, and API 24 and later take the
            // flags overload; a payable amount of 25 shows as ¥25.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                servce_pice.setText(Html.fromHtml("&yen;",Html.FROM_HTML_MODE_LEGACY).toString()+dataBean.getPayableAmount());
            }else {
                servce_pice.setText(Html.fromHtml("&yen;").toString()+dataBean.getPayableAmount());
            }
            time.setText("下单时间："+dataBean.getOrderTime());


            // Cancels the timer left on a recycled holder before anything else, whatever this
            // order's status. Otherwise it would keep writing the previous order's countdown into
            // this row.
            if(holder.countDownTimer!=null){
                holder.countDownTimer.cancel();
            }
            if(dataBean.getStatus().equals("1")){//1-待付款
                right_state_tv.setText("待付款");
                servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_54));
                right_state_tv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                // The remaining time is in seconds. Only 1 to 900 starts a countdown; 0, negatives
                // and more than 900 all fall to the cancelled display below.
                if(dataBean.getCuuntTime()>0&&dataBean.getCuuntTime()<=900){

                    // Pending and still in time: the pay and cancel buttons and the countdown
                    // strip show, with price and status in the highlight colour.
                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.VISIBLE);
                    comment_bt.setVisibility(View.GONE);
                    look_comment_bt.setVisibility(View.GONE);
                    look_tuikuan.setVisibility(View.GONE);
                    again_bt.setVisibility(View.GONE);
                    cance_order.setVisibility(View.VISIBLE);

                    count_down_ly.setVisibility(View.VISIBLE);
                    servce_pice.setTextColor(mContext.getResources().getColor(R.color.base_color_normal));
                    right_state_tv.setTextColor(mContext.getResources().getColor(R.color.base_color_normal));



                    // Counts down the stored seconds in milliseconds, ticking once a second; 600
                    // seconds left gives a 600000 ms timer that reaches onFinish ten minutes later
                    // unless it is cancelled.
                    holder.countDownTimer=new CountDownTimer(dataBean.getCuuntTime()*1000L,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The order keeps the time left, so a rebind goes on from there.
                            dataBean.setCuuntTime(millisUntilFinished / 1000);
                            // Only the second and third colon-separated parts of the formatted
                            // time are used, as minutes and seconds, so the helper's output must
                            // have at least three parts. With 599400 ms left the order stores 599
                            // seconds.
                            String textStr= DateUtil.getCountTimeByLong(millisUntilFinished);
                            String str[]=textStr.split(":");
                            textStr=str[1]+"分"+str[2]+"秒后自动取消";
                            count_down_tv.setText(textStr);
                        }

                        @Override
                        public void onFinish() {
                            // Setting the time to zero and rebinding every row makes this status
                            // "1" order fail the 1 to 900 check, so it redraws as cancelled with
                            // the order-again button.
                            count_down_tv.setText("已过期");
                            dataBean.setCuuntTime(0L);
                            OrderStateAdapter.this.notifyDataSetChanged();
                        }
                    }.start();
                    // Registers the timer for cancelAllTimers; a rebind of the same holder reuses
                    // the same text view, so its key is overwritten rather than duplicated.
                    countDownMap.put(count_down_tv.hashCode(),holder.countDownTimer);
                }else {

                    // Also reached by status "1" when the time is outside 1 to 900. The row then
                    // offers only the order-again button.
                    count_down_tv.setText("已取消");
                    right_state_tv.setText("订单已取消");
                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.GONE);
                    comment_bt.setVisibility(View.GONE);
                    look_comment_bt.setVisibility(View.GONE);
                    look_tuikuan.setVisibility(View.GONE);
                    again_bt.setVisibility(View.VISIBLE);
                    cance_order.setVisibility(View.GONE);
                    count_down_ly.setVisibility(View.GONE);

                    servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_99));
                    right_state_tv.setTextColor(mContext.getResources().getColor(R.color.font_99));
                }


            }else if(dataBean.getStatus().equals("7")){//7-待使用
                // A usable order shows only the refund button, and its countdown strip is hidden.
                right_state_tv.setText("可使用");
                servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_54));
                right_state_tv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                tuikuan_bt.setVisibility(View.VISIBLE);
                pay_bt.setVisibility(View.GONE);
                comment_bt.setVisibility(View.GONE);
                look_comment_bt.setVisibility(View.GONE);
                look_tuikuan.setVisibility(View.GONE);
                cance_order.setVisibility(View.GONE);
                again_bt.setVisibility(View.GONE);

                count_down_ly.setVisibility(View.GONE);



            }else if(dataBean.getStatus().equals("9")){//9-已完成
                // An Is_comment of 1 shows the view-comment button, and any other value shows the
                // comment button; both cases then share the grey colours set below.
                if(dataBean.getIs_comment()==1){
                    right_state_tv.setText("已评价");
                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.GONE);
                    comment_bt.setVisibility(View.GONE);
                    look_comment_bt.setVisibility(View.VISIBLE);
                    look_tuikuan.setVisibility(View.GONE);
                    cance_order.setVisibility(View.GONE);
                    again_bt.setVisibility(View.GONE);

                    count_down_ly.setVisibility(View.GONE);
                }else {
                    right_state_tv.setText("已完成");
                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.GONE);
                    comment_bt.setVisibility(View.VISIBLE);
                    look_comment_bt.setVisibility(View.GONE);
                    look_tuikuan.setVisibility(View.GONE);
                    cance_order.setVisibility(View.GONE);
                    again_bt.setVisibility(View.GONE);

                    count_down_ly.setVisibility(View.GONE);
                }

                servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_99));
                right_state_tv.setTextColor(mContext.getResources().getColor(R.color.font_99));

            }else if(dataBean.getStatus().equals("11")){//11-订单取消/退款
                // Status "11" is the only branch that sets zong_ly: on the all tab it always
                // shows, and on other tabs it hides when nothing was refunded.
                if(tabStr.equals("全部")){
                    zong_ly.setVisibility(View.VISIBLE);
                }else {
                    if(dataBean.getRefund().equals("0.00")){
                        zong_ly.setVisibility(View.GONE);
                    }else {
                        zong_ly.setVisibility(View.VISIBLE);
                    }
                }
                // Only the exact text "0.00" counts as no refund and gives the cancelled label
                // with the order-again button; any other refund text shows as refunded with the
                // view-refund button.
                if(dataBean.getRefund().equals("0.00")){
                    right_state_tv.setText("订单已取消");

                    servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_99));
                    right_state_tv.setTextColor(mContext.getResources().getColor(R.color.font_99));

                    again_bt.setVisibility(View.VISIBLE);

                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.GONE);
                    look_comment_bt.setVisibility(View.GONE);
                    look_tuikuan.setVisibility(View.GONE);
                    comment_bt.setVisibility(View.GONE);
                    cance_order.setVisibility(View.GONE);
                    count_down_ly.setVisibility(View.GONE);

                }else {
                    right_state_tv.setText("已退款");

                    servce_pice.setTextColor(mContext.getResources().getColor(R.color.font_99));
                    right_state_tv.setTextColor(mContext.getResources().getColor(R.color.font_99));

                    tuikuan_bt.setVisibility(View.GONE);
                    pay_bt.setVisibility(View.GONE);
                    look_tuikuan.setVisibility(View.VISIBLE);

                    again_bt.setVisibility(View.GONE);
                    look_comment_bt.setVisibility(View.GONE);
                    comment_bt.setVisibility(View.GONE);
                    cance_order.setVisibility(View.GONE);
                    count_down_ly.setVisibility(View.GONE);
                }
            }




            //条目点击事件
            onclick_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row body opens order details with the order id through mContext
                    // directly; it never goes through the listener.
                    Intent intent=new Intent(mContext,OrderDetailsActivity.class);
                    intent.putExtra("orderId",dataBean.getId());
                    mContext.startActivity(intent);
                }
            });
            //退款
            tuikuan_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button reports the position this row was bound at with its own label,
                    // and the listener tells the actions apart by these exact strings;
                    // look_tuikuan sends "查看详情".
                    listItemClickListener.onItemClick(position,"退款");
                }
            });
            //评论
            comment_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"评论");
                }
            });
            //查看评论
            look_comment_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"查看评论");
                }
            });
            //查看退款
            look_tuikuan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"查看详情");
                }
            });
            //支付
            pay_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"继续支付");
                }
            });
            //取消
            cance_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"取消订单");
                }
            });
            //再来一单
            again_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listItemClickListener.onItemClick(position,"再来一单");
                }
            });

        }else if (viewType == 1002) {
            // Footer row: spinner and loading text while more data may come, or the no-more-data
            // text once the flag is set.
            ProgressBar progressBar = holder.findViewById(R.id.progressBar);
            TextView footer_tv = holder.findViewById(R.id.footer_tv);
            if(loadMoreNoData){
                progressBar.setVisibility(View.GONE);
                footer_tv.setText("没有更多数据了");
            }else {
                progressBar.setVisibility(View.VISIBLE);
                footer_tv.setText("正在加载中...");
            }
        }
    }

    /**
     * Only stores the flag; the footer reflects it the next time it is bound.
     */
    public void setLoadMoreNoData(boolean loadMoreNoData){this.loadMoreNoData=loadMoreNoData;}

    /**
     * Cancels each timer held in the map; the map itself is not cleared, so entries stay until
     * their keys are overwritten.
     */
    public void cancelAllTimers() {
        if (countDownMap == null) {
            return;
        }
        Log.e("TAG","size :  "+countDownMap.size());
        int size = countDownMap.size();
        for (int i = 0; i < size; i++) {
            CountDownTimer cdt = countDownMap.get(countDownMap.keyAt(i));
            if (cdt != null) {
                cdt.cancel();
            }
        }
    }


}
