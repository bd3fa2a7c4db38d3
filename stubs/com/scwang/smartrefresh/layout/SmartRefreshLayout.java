// Stand-in for SmartRefreshLayout 1.x (not served by any registry reachable here): a
// SwipeRefreshLayout that handles the pull gesture and spinner, with the SmartRefreshLayout
// members the app calls. A MaterialHeader child stays in the view tree (the app looks it up by id)
// but is kept behind the content, because SwipeRefreshLayout pulls the first child it finds.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    // Spelled in full: inside this class the simple name is SwipeRefreshLayout's own OnRefreshListener.
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Content added after a header goes in front of it, so the header is never the pulled target.
        if (!(child instanceof MaterialHeader)) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof MaterialHeader) {
                    if (index < 0 || index > i) {
                        index = i;
                    }
                    break;
                }
            }
        }
        super.addView(child, index, params);
    }

    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        refreshListener = listener;
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshListener.onRefresh(SmartRefreshLayout.this);
            }
        });
    }

    @Override
    public void finishRefresh() {
        setRefreshing(false);
    }

    @Override
    public void autoRefresh() {
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    @Override
    public void setEnableRefresh(boolean enabled) {
        setEnabled(enabled);
    }
}
