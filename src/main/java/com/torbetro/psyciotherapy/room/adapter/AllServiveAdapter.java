/*
 * Binds a pull-refresh list of service products. Each data row (view type 1000) shows a
 * yen-prefixed original price, a duration in minutes, a name and an image. Its button opens login
 * when no token is saved, and otherwise opens order confirmation with the product's details. The
 * footer row (view type 1002) shows either a spinner or an end text, chosen by a flag the caller
 * sets through setLoadMoreNoData.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.AffirmOrderActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.List;

public class AllServiveAdapter extends PullRefreshAdapter<IndexProductBean.DataBean> {

    /**
     * False by default, so the footer shows the spinner until setLoadMoreNoData(true) is called.
     * It is read only while binding, so a change shows only when the footer is bound again.
     */
    private boolean loadMoreNoData;
    private Context context;

    public AllServiveAdapter(Context context, List<IndexProductBean.DataBean> list) {
        super(context, list, R.layout.all_service_item);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        if (viewType == 1000) {

            // The adapter position is used directly as the data index, with no header row to
            // subtract.
            final IndexProductBean.DataBean dataBean = getData().get(position);

            TextView re_pic = holder.findViewById(R.id.re_pic);
            TextView re_time = holder.findViewById(R.id.re_time);
            TextView re_title = holder.findViewById(R.id.re_title);
            TextView re_bt = holder.findViewById(R.id.re_bt);
            ImageView re_iv = holder.findViewById(R.id.re_iv);

            // The two-argument Html.fromHtml exists from API 24 (N), so older devices take the
            // one-argument form. Both turn the yen entity into the ¥ sign before the price is
            // appended, so a price of 99 shows "¥99".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                re_pic.setText(Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString() + dataBean.getOriginalPrice());
            } else {
                re_pic.setText(Html.fromHtml("&yen;").toString() + dataBean.getOriginalPrice());
            }
            // The minutes suffix is appended to the raw value, so 50 shows "50分钟".
            re_time.setText(dataBean.getServiceTime() + "分钟");
            re_title.setText(dataBean.getName());
            // The image address is the image base URL joined to the product's picture path. The
            // same template drawable is passed for both fallback slots.
            GlideUtils.loadCourseImage(context, HttpUrlUtil.APP_IMG_URL + dataBean.getTitlePicture(), R.drawable.course_template, R.drawable.course_template, re_iv);
            re_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token is read at click time rather than bind time, so a login made after
                    // the list was drawn counts without a rebind. A missing token falls back to
                    // "", which counts as empty and routes to login.
                    String token = (String) SPUtils.get(context, "token", "");
                    if (TextUtils.isEmpty(token)) {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    } else {
                        // The extra keys are case-sensitive and must match the names the order
                        // screen reads.
                        Intent intent = new Intent(context, AffirmOrderActivity.class);
                        intent.putExtra("Id", dataBean.getId());
                        intent.putExtra("Name", dataBean.getName());
                        intent.putExtra("ServiceTime", dataBean.getServiceTime());
                        intent.putExtra("OriginalPrice", dataBean.getOriginalPrice());
                        context.startActivity(intent);
                    }

                }
            });

        } else if (viewType == 1002) {

            ProgressBar mProgressBar = holder.findViewById(R.id.progressBar);
            TextView textView = holder.findViewById(R.id.footer_tv);
            // No more pages: the footer shows the end text and hides the spinner.
            if (loadMoreNoData) {
                textView.setText("没有更多数据了");
                mProgressBar.setVisibility(View.GONE);

            } else {
                // This branch is also the footer's state before any flag has been set.
                mProgressBar.setVisibility(View.VISIBLE);
                textView.setText("正在加载中...");
            }
        }

        // The superclass bind runs after the row views are filled, for every view type.
        super.onBindViewHolder(holder, position);
    }

    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData = loadMoreNoData;
    }

}
