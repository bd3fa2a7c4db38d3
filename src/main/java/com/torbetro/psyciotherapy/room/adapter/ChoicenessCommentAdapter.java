/*
 * Binds a pull-refresh list of comments. Each data row shows a round avatar and the nickname, or a
 * placeholder when the nickname is empty. It also shows the comment text, the like count, a like
 * icon chosen by the liked flag, and a date built from the creation timestamp. Tapping the icon
 * only reports the row position to the listener, which carries out the like. The footer switches
 * between a spinner and an end text by the flag set through setLoadMoreNoData.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.bean.ChoicenessComment;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.DateUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;

import java.util.List;

public class ChoicenessCommentAdapter extends PullRefreshAdapter<ChoicenessComment.DataBean> {

    private Context context;

    private boolean loadMoreNoData;

    private com.torbetro.psyciotherapy.room.callback.OnItemClickListener listener;

    public ChoicenessCommentAdapter(Context context, List<ChoicenessComment.DataBean> list, com.torbetro.psyciotherapy.room.callback.OnItemClickListener listener) {
        super(context, list, R.layout.choiceness_item);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        // Here the superclass bind runs first, so the row views set below are written after it has
        // finished.
        super.onBindViewHolder(holder, position);

        int viewType = getItemViewType(position);

        if (viewType == 1000) {

            ImageView header_iv = holder.findViewById(R.id.header_iv);
            TextView user_name = holder.findViewById(R.id.user_name);
            TextView time = holder.findViewById(R.id.time);
            TextView comment_content = holder.findViewById(R.id.comment_content);
            ImageView pollex_iv = holder.findViewById(R.id.pollex_iv);
            TextView pollex_num = holder.findViewById(R.id.pollex_num);

            // With no header row, the position is also the data index.
            ChoicenessComment.DataBean dataBean = getData().get(position);

            // The avatar value goes to the loader as-is, without the image base URL that product
            // images get.
            GlideUtils.loadCircleHeader(mContext, dataBean.getUserImg(), header_iv);

            // A null or empty nickname shows the placeholder name.
            if (TextUtils.isEmpty(dataBean.getUser_nickname())) {
                user_name.setText("示例用户");
            } else {
                user_name.setText(dataBean.getUser_nickname());
            }
            comment_content.setText(dataBean.getContent());
            pollex_num.setText(dataBean.getFabulous());
            // Only the exact string "1" selects the pressed icon, and any other value shows the
            // raised one. The flag must not be null, since equals is called on it.
            if (dataBean.getIs_fabulous().equals("1")) {
                pollex_iv.setBackgroundResource(R.drawable.pollex_down);
            } else {
                pollex_iv.setBackgroundResource(R.drawable.pollex_item_up);
            }
            // The creation time is a numeric string parsed to a long, so a non-numeric value
            // throws NumberFormatException.
            time.setText(DateUtil.timestampToDateStr(Long.parseLong(dataBean.getCreate_time())));

            pollex_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reported position equals the data index, because there is no header
                    // offset.
                    listener.onItemClick(position);
                }
            });

        } else if (viewType == 1002) {

            ProgressBar mProgressBar = holder.findViewById(R.id.progressBar);
            TextView textView = holder.findViewById(R.id.footer_tv);
            if (loadMoreNoData) {
                mProgressBar.setVisibility(View.GONE);
                textView.setText("没有更多数据了");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                textView.setText("正在加载中...");
            }
        }
    }

    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData = loadMoreNoData;
    }
}
