/*
 * Turns a list of comments into rows of a pull-refresh list, and adds a footer row that reports
 * the loading state. Each comment row shows an avatar, a name, a star score, a formatted time and
 * the text. It also shows up to four photo thumbnails that open a full-screen viewer, and a nested
 * tag list built by splitting the comment's tag string on "|". The footer shows a spinner with
 * loading text or a no-more-data text, chosen by a flag that callers set through
 * setLoadMoreNoData. After its own binding, each bind hands the holder and position to the
 * superclass's onBindViewHolder.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.PhotoViewShowActivity;
import com.torbetro.psyciotherapy.room.bean.Comment;
import com.torbetro.psyciotherapy.room.bean.CommentTag;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.DateUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表的适配器
 */
public class CommentAdapter extends PullRefreshAdapter<Comment.DataBean.ListBean> {

    /**
     * Used for the Glide loads, for building the nested tag adapter and for starting the photo
     * viewer activity.
     */
    private Context context;
    private int type;
    /**
     * Starts false, so the footer shows the spinner until a caller reports that paging has run
     * out.
     */
    private boolean loadMoreNoData;

    /**
     * The comment_item layout goes to the superclass, which holds the data list that getData()
     * returns below.
     */
    public CommentAdapter(Context context, List<Comment.DataBean.ListBean> data, int type) {
        super(context, data, R.layout.comment_item);
        this.context = context;
        this.type = type;

    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The branch is chosen by the view type of this position, so footer and comment rows are
        // bound from the same method.
        int itemViewType = getItemViewType(position);

        // 1000: 评论条目, 1002: 底部加载条
        if (itemViewType == 1000) {

            // The position is used directly as the index into getData(), so the listener closures
            // below capture this one bean.
            final Comment.DataBean.ListBean listBean = getData().get(position);
            ImageView header_iv = holder.findViewById(R.id.user_header_iv);
            TextView user_name = holder.findViewById(R.id.user_name);
            RatingBar ratingBar = holder.findViewById(R.id.ratingBar);
            TextView comment_time = holder.findViewById(R.id.comment_time);
            TextView comment_content = holder.findViewById(R.id.comment_content);
            String userHead = listBean.getFaceImage();
            GlideUtils.loadCircleHeader(context, userHead, header_iv);

            // TextUtils.isEmpty treats null and "" alike, so both show the fixed placeholder name
            // instead of a blank.
            if (TextUtils.isEmpty(listBean.getName())) {
                user_name.setText("百通用户");
            } else {
                user_name.setText(listBean.getName());
            }
            // The score arrives as a string; a value that isn't a number makes Float.valueOf throw
            // NumberFormatException during binding.
            ratingBar.setRating(Float.valueOf(listBean.getScore()));

            // create_time is parsed as a long before DateUtil formats it, so a non-numeric time
            // string throws NumberFormatException here.
            comment_time.setText(DateUtil.timestampToDateStr(Long.parseLong(listBean.getCreate_time())));
            comment_content.setText(listBean.getContent());
            ImageView comment_pic1 = holder.findViewById(R.id.comment_pic1);
            ImageView comment_pic2 = holder.findViewById(R.id.comment_pic2);
            ImageView comment_pic3 = holder.findViewById(R.id.comment_pic3);
            ImageView comment_pic4 = holder.findViewById(R.id.comment_pic4);

            // Visibility is set on every branch because holders are reused: a row that earlier
            // showed three photos would otherwise keep them. With n URLs, the first min(n, 4)
            // views are shown and loaded in order. With 6 URLs, all four views show URLs 0–3 and
            // the last two are not displayed.
            if (listBean.getImg_url().size() > 0) {
                if (listBean.getImg_url().size() == 1) {
                    comment_pic1.setVisibility(View.VISIBLE);
                    comment_pic2.setVisibility(View.GONE);
                    comment_pic3.setVisibility(View.GONE);
                    comment_pic4.setVisibility(View.GONE);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(0), R.drawable.course_template, R.drawable.course_template, comment_pic1);


                } else if (listBean.getImg_url().size() == 2) {
                    comment_pic1.setVisibility(View.VISIBLE);
                    comment_pic2.setVisibility(View.VISIBLE);
                    comment_pic3.setVisibility(View.GONE);
                    comment_pic4.setVisibility(View.GONE);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(0), R.drawable.course_template, R.drawable.course_template, comment_pic1);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(1), R.drawable.course_template, R.drawable.course_template, comment_pic2);


                } else if (listBean.getImg_url().size() == 3) {
                    comment_pic1.setVisibility(View.VISIBLE);
                    comment_pic2.setVisibility(View.VISIBLE);
                    comment_pic3.setVisibility(View.VISIBLE);
                    comment_pic4.setVisibility(View.GONE);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(0), R.drawable.course_template, R.drawable.course_template, comment_pic1);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(1), R.drawable.course_template, R.drawable.course_template, comment_pic2);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(2), R.drawable.course_template, R.drawable.course_template, comment_pic3);


                } else if (listBean.getImg_url().size() >= 4) {
                    comment_pic1.setVisibility(View.VISIBLE);
                    comment_pic2.setVisibility(View.VISIBLE);
                    comment_pic3.setVisibility(View.VISIBLE);
                    comment_pic4.setVisibility(View.VISIBLE);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(0), R.drawable.course_template, R.drawable.course_template, comment_pic1);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(1), R.drawable.course_template, R.drawable.course_template, comment_pic2);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(2), R.drawable.course_template, R.drawable.course_template, comment_pic3);
                    GlideUtils.loadCourseImage(context, listBean.getImg_url().get(3), R.drawable.course_template, R.drawable.course_template, comment_pic4);
                } else {
                    comment_pic1.setVisibility(View.GONE);
                    comment_pic2.setVisibility(View.GONE);
                    comment_pic3.setVisibility(View.GONE);
                    comment_pic4.setVisibility(View.GONE);

                }
            } else {
                // No image URLs, so all four slots are hidden and the row collapses to its text.
                comment_pic1.setVisibility(View.GONE);
                comment_pic2.setVisibility(View.GONE);
                comment_pic3.setVisibility(View.GONE);
                comment_pic4.setVisibility(View.GONE);
            }
            MyRecyclerView tagRecyclerView = holder.findViewById(R.id.tagRecyclerView);
            String tag = listBean.getTag();
            // Rebuilt from the tag string on every bind, so nothing carries over from the comment
            // that last used this holder.
            List<CommentTag.DataBean> data = new ArrayList<>();
            // "a|b" splits into two tags, and a string with no "|" becomes a single tag. Java's
            // split drops trailing empty pieces, so "a|b|" also gives two tags, while "a||b" gives
            // three, the middle one empty. An empty tag string yields one tag with an empty name.
            if (tag.contains("|")) {
                String[] split = tag.split("\\|");
                for (int i = 0; i < split.length; i++) {
                    CommentTag.DataBean bean = new CommentTag.DataBean();
                    bean.setIsSelect("1");
                    bean.setName(split[i]);
                    data.add(bean);
                }
            } else {
                CommentTag.DataBean bean = new CommentTag.DataBean();
                bean.setIsSelect("1");
                bean.setName(tag);
                data.add(bean);
            }

            // A new adapter is created on every bind and replaces the one left on the reused
            // holder's nested list.
            CommentListShowTagAdapter commentListShowTagAdapter = new CommentListShowTagAdapter(context, data);
            tagRecyclerView.setAdapter(commentListShowTagAdapter);

            // Each thumbnail opens PhotoViewShowActivity with its own URL under the "imgUrl"
            // extra. Listeners are attached to all four views, but views set to GONE cannot be
            // tapped.
            comment_pic1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoViewShowActivity.class);
                    intent.putExtra("imgUrl", listBean.getImg_url().get(0));
                    context.startActivity(intent);
                }
            });
            comment_pic2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoViewShowActivity.class);
                    intent.putExtra("imgUrl", listBean.getImg_url().get(1));
                    context.startActivity(intent);
                }
            });
            comment_pic3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoViewShowActivity.class);
                    intent.putExtra("imgUrl", listBean.getImg_url().get(2));
                    context.startActivity(intent);
                }
            });
            comment_pic4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoViewShowActivity.class);
                    intent.putExtra("imgUrl", listBean.getImg_url().get(3));
                    context.startActivity(intent);
                }
            });


        } else if (itemViewType == 1002) {
            // Footer row: the loadMoreNoData flag chooses between the spinner with loading text
            // and the no-more-data text.
            ProgressBar mProgressBar = holder.findViewById(R.id.progressBar);
            TextView tvLoading = holder.findViewById(R.id.footer_tv);
            if (loadMoreNoData) {
                tvLoading.setText("没有更多数据了");
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                tvLoading.setText("正在加载中...");
            }
        }

        // Runs after this class's own binding, so whatever the superclass does to the holder comes
        // last.
        super.onBindViewHolder(holder, position);
    }

    /**
     * The adapter is not notified here, so the footer text changes only the next time the footer
     * row is bound.
     */
    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData = loadMoreNoData;
    }

}
