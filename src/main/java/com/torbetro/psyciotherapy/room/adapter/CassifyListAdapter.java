/*
 * Shows a list of stores in a plain RecyclerView. Each row shows the store's name, address, score
 * text, a star rating from the same score, a logo and up to two tags split from a bar-separated
 * string. Tapping a row reports only its position to the listener given at construction, and the
 * listener looks the store up itself. The list is kept by reference, so the caller edits it and
 * notifies the adapter.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.bean.Store;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;

import java.util.List;

public class CassifyListAdapter extends RecyclerView.Adapter<CassifyListAdapter.ViewHolder> {

    private Context context;

    private List<Store.DataBean> lists;
    private OnItemClickListener listener;

    public CassifyListAdapter(Context context, List<Store.DataBean> lists, OnItemClickListener listener) {
        this.context = context;
        this.lists = lists;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cassify_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The position indexes the list directly, since this adapter has no header or footer rows.
        Store.DataBean dataBean = lists.get(position);

        holder.shop_title.setText(dataBean.getName());
        holder.shop_address.setText(dataBean.getAddress());
        // The same score feeds both the text and the rating bar. For example, 4.5 shows "4.5分" and
        // a rating of 4.5, so the score must be readable as a float.
        holder.score.setText(dataBean.getScore()+"分");
        holder.ratingBar1.setRating(Float.valueOf(dataBean.getScore()));

        // The logo address is the image base URL joined to the store's logo path.
        GlideUtils.loadCourseImage(context, HttpUrlUtil.APP_IMG_URL + dataBean.getLogo(), R.drawable.course_template, R.drawable.course_template, holder.shop_iv);

        String tags = dataBean.getTag();
        // A null or empty tag string hides both tag views.
        if (TextUtils.isEmpty(tags)) {
            holder.tag_1.setVisibility(View.GONE);
            holder.tag_2.setVisibility(View.GONE);
        } else {
            // The bar is escaped because split takes a regex. Only the first two parts are shown,
            // so "a|b|c" shows a and b. The limit -1 keeps a trailing empty part, so "a|" still
            // gives two.
            if (tags.contains("|")) {
                // Every branch sets both visibilities, because a recycled holder may still carry
                // the tag state of an earlier row.
                holder.tag_1.setVisibility(View.VISIBLE);
                holder.tag_2.setVisibility(View.VISIBLE);
                String tag[] = tags.split("\\|", -1);
                holder.tag_1.setText(tag[0]);
                holder.tag_2.setText(tag[1]);
            } else {
                // A string without a bar shows as a single tag, so "quiet" fills tag_1 and hides
                // tag_2.
                holder.tag_1.setVisibility(View.VISIBLE);
                holder.tag_2.setVisibility(View.GONE);
                holder.tag_1.setText(tags);
            }
        }

        // The listener gets the position captured at the last bind, not a store object.
        holder.onclick_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout onclick_ly;

        ImageView shop_iv;

        TextView shop_title;

        RatingBar ratingBar1;

        TextView score;

        TextView distance;

        TextView tag_2;

        TextView tag_1;

        TextView shop_address;

        public ViewHolder(View itemView) {
            super(itemView);
            onclick_ly = itemView.findViewById(R.id.onclick_ly);
            shop_iv = itemView.findViewById(R.id.shop_iv);
            shop_title = itemView.findViewById(R.id.shop_title);
            ratingBar1 = itemView.findViewById(R.id.ratingBar1);
            score = itemView.findViewById(R.id.score);
            distance = itemView.findViewById(R.id.distance);
            tag_2 = itemView.findViewById(R.id.tag_2);
            tag_1 = itemView.findViewById(R.id.tag_1);
            shop_address = itemView.findViewById(R.id.shop_address);
        }
    }
}
