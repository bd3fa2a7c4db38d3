/*
 * Shows the tags of one comment as a read-only list. Each tag inflates coment_list_tag_item, and
 * only the tag's name is displayed. There is no click handling, and the item count follows the
 * list passed in.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.bean.CommentTag;

import java.util.List;

public class CommentListShowTagAdapter extends RecyclerView.Adapter<CommentListShowTagAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference rather than copied, so getItemCount and binding reflect the caller's list
     * as it is when the RecyclerView asks.
     */
    private List<CommentTag.DataBean> tags;

    public CommentListShowTagAdapter(Context context, List<CommentTag.DataBean> tags) {
        this.context = context;
        this.tags = tags;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coment_list_tag_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final CommentTag.DataBean bean = tags.get(position);
        holder.tag_tv.setText(bean.getName());

    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tag_tv;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per created holder, so binding only has to set the text.
            tag_tv = itemView.findViewById(R.id.tag_tv);

        }
    }
}
