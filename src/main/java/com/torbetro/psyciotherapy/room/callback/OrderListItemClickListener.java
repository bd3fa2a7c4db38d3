package com.torbetro.psyciotherapy.room.callback;

/**
 * Called with the clicked row position and the label of the tapped button.
 */
public interface OrderListItemClickListener {

    void onItemClick(int position,String click);

}
