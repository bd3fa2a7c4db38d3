/*
 * Callback carrying the position of the tapped banner item.
 */
package com.torbetro.psyciotherapy.room.callback;

public interface BannerOnItemClickListener {

    void onBannerItemClick(int position);
}
