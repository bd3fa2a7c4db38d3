package com.torbetro.psyciotherapy.room.myrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List for a PullRefreshAdapter. Its layout manager is always a LinearLayoutManager: vertical by
 * default, or the one a layout file names with app:layoutManager (e.g. a GridLayoutManager with
 * app:spanCount="2" for a two-column list; the adapter keeps header and footer full width).
 * The adapter asks for the next page through {@link #addMore()} when its footer is bound.
 */
public class MyPullRecyclerView extends RecyclerView {

    private OnAddMoreListener onAddMoreListener;

    public MyPullRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public MyPullRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyPullRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (!(getLayoutManager() instanceof LinearLayoutManager)) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    public void setOnAddMoreListener(OnAddMoreListener onAddMoreListener) {
        this.onAddMoreListener = onAddMoreListener;
    }

    /**
     * Calls the load-more listener. Returns false when none is set (nothing was requested).
     */
    public boolean addMore() {
        if (onAddMoreListener == null) {
            return false;
        }
        onAddMoreListener.addMoreListener();
        return true;
    }

    public interface OnAddMoreListener {
        void addMoreListener();
    }
}
