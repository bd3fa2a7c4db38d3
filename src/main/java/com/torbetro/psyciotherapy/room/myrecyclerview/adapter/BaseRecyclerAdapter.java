package com.torbetro.psyciotherapy.room.myrecyclerview.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Generic adapter base holding the row click listener type.
 * PullRefreshAdapter deliberately does not extend it: an inherited member type named
 * OnItemClickListener would hide the callback.OnItemClickListener its subclasses import.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * position is the index in the adapter's data list (header rows not counted).
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
