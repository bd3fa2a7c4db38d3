/*
 * Builds a banner page's view once through createView, then fills it with each position's data
 * through onBind.
 */
package com.torbetro.psyciotherapy.room.banner;

import android.content.Context;
import android.view.View;

/**
 * ViewHolder interface
 */
public interface MZViewHolder<T> {
       View createView(Context context);
       void onBind(Context context, int position, T data);
}
