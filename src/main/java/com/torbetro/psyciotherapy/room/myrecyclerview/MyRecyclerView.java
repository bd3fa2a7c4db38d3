package com.torbetro.psyciotherapy.room.myrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that needs no layout manager from code. A layout file may choose one with the
 * standard RecyclerView attributes (app:layoutManager, android:orientation, app:spanCount), e.g. a
 * horizontal row of staff avatars or a grid of tags; without them the list is vertical.
 * With a wrap_content height inside a scroll view or a list header it is measured to its full
 * content height by the framework's auto-measure.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }
}
