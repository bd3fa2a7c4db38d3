package com.torbetro.psyciotherapy.room.myrecyclerview.adapter;

import android.os.CountDownTimer;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for every PullRefreshAdapter row (header, item and footer).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * A row's running countdown, kept here so a rebind can cancel it.
     */
    public CountDownTimer countDownTimer;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Looks the id up in the row (the row's root view included); the result needs no cast.
     */
    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }
}
