/*
 * Callback carrying the position of the clicked list item.
 */
package com.torbetro.psyciotherapy.room.callback;

public interface OnItemClickListener {

    void onItemClick(int position);

}
