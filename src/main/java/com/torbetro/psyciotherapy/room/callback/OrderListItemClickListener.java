package com.torbetro.psyciotherapy.room.callback;

/**
 * Called with the clicked row position and the id of that order.
 */
public interface OrderListItemClickListener {

    void onItemClick(int position,String oder_id);

}
