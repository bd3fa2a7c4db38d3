/*
 * Callback carrying the position of the tapped comment tag.
 */
package com.torbetro.psyciotherapy.room.callback;

public interface SelectCommentTagCallback {

    //选择评论
    void onSelectTagClick(int position);
}
