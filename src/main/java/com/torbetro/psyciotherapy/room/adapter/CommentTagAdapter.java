/*
 * Shows a list of selectable comment tags. Each tag is drawn highlighted or plain, according to
 * its isSelect value. A tap is passed to the SelectCommentTagCallback with the tag's position. The
 * adapter never changes isSelect itself, so the callback's owner has to update the beans and
 * refresh the adapter before the highlight changes.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.bean.CommentTag;
import com.torbetro.psyciotherapy.room.callback.SelectCommentTagCallback;

import java.util.List;

public class CommentTagAdapter extends RecyclerView.Adapter<CommentTagAdapter.ViewHolder> {
    private Context context;
    private List<CommentTag.DataBean> tags;
    /**
     * Must not be null; the click listener calls it without a check.
     */
    private SelectCommentTagCallback commentTagCallback;

    public CommentTagAdapter(Context context, List<CommentTag.DataBean> tags, SelectCommentTagCallback callback) {
        this.context = context;
        this.tags = tags;
        this.commentTagCallback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coment_tag_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final CommentTag.DataBean bean = tags.get(position);
        holder.tag_tv.setText(bean.getName());
        // Only the exact string "1" counts as selected; any other value draws the plain style. A
        // null isSelect throws NullPointerException here.
        if (bean.getIsSelect().equals("1")) {
            holder.tag_ly.setBackgroundResource(R.drawable.select_time_down);
            holder.tag_tv.setTextColor(context.getResources().getColor(R.color.white));

        } else {
            // Both background and text colour are set in each branch, so a reused holder never
            // keeps the other state's look.
            holder.tag_ly.setBackgroundResource(R.drawable.select_time__up);
            holder.tag_tv.setTextColor(context.getResources().getColor(R.color.base_color_normal));
        }

        // Tappable area is onclick_ly rather than the whole item view.
        holder.onclick_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured when the row is bound. If the list changes without this
                // row being rebound, the callback gets an out-of-date index.
                commentTagCallback.onSelectTagClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tag_tv;
        RelativeLayout tag_ly;
        LinearLayout onclick_ly;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            onclick_ly = itemView.findViewById(R.id.onclick_ly);
            tag_ly = itemView.findViewById(R.id.tag_ly);
            tag_tv = itemView.findViewById(R.id.tag_tv);

        }
    }
}
