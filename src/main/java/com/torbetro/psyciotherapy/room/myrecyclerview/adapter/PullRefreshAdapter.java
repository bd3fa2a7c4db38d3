package com.torbetro.psyciotherapy.room.myrecyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;

import java.util.List;

/**
 * Paged list: header rows (view type 1001), one row per data item (1000) and a load-more footer
 * (1002, layout pull_refresh_footer: footer_ly, progressBar, footer_tv).
 * <p>
 * The adapter keeps the caller's list itself; setPullData appends a page to it, or replaces its
 * content after setRefresh(true). Pages are counted from 0. When the footer is bound, the
 * adapter sits in a MyPullRecyclerView, no page request is pending and
 * getPageIndex() &lt; total page, the view's OnAddMoreListener is called once; the next
 * setPullData allows the next request.
 * <p>
 * Subclasses bind their rows and the footer text themselves and call super.onBindViewHolder.
 */
public class PullRefreshAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_ITEM = 1000;
    private static final int TYPE_HEADER = 1001;
    private static final int TYPE_FOOTER = 1002;

    protected Context mContext;
    private List<T> mData;
    private int headerCount;
    private int headerLayoutId;
    private int itemLayoutId;
    private int footerCount = 1;

    private int pageIndex = 0;
    private int totalPage = 0;
    private boolean refresh;
    private boolean loadMoreNoData;
    private boolean loading;

    private SmartRefreshLayout smartRefreshLayout;
    private BaseRecyclerAdapter.OnItemClickListener onItemClickListener;
    private RecyclerView recyclerView;

    public PullRefreshAdapter(Context context, List<T> data, int itemLayoutId) {
        this(context, data, 0, 0, itemLayoutId);
    }

    public PullRefreshAdapter(Context context, List<T> data, int headerCount, int headerLayoutId, int itemLayoutId) {
        this.mContext = context;
        this.mData = data;
        this.headerCount = headerCount;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * The list given to the constructor (same instance).
     */
    public List<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return headerCount + mData.size() + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return TYPE_HEADER;
        }
        if (position < headerCount + mData.size()) {
            return TYPE_ITEM;
        }
        return TYPE_FOOTER;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        if (viewType == TYPE_HEADER) {
            layoutId = headerLayoutId;
        } else if (viewType == TYPE_FOOTER) {
            layoutId = R.layout.pull_refresh_footer;
        } else {
            layoutId = itemLayoutId;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final BaseViewHolder holder = new BaseViewHolder(view);
        if (viewType == TYPE_ITEM) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getBindingAdapterPosition();
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(v, position - headerCount);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            requestMore();
        }
    }

    /**
     * Posted, so the listener never runs inside a layout pass.
     */
    private void requestMore() {
        if (loading || loadMoreNoData || pageIndex >= totalPage || !(recyclerView instanceof MyPullRecyclerView)) {
            return;
        }
        loading = true;
        final MyPullRecyclerView view = (MyPullRecyclerView) recyclerView;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!view.addMore()) {
                    loading = false;
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_ITEM ? 1 : gridManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    /**
     * Adds a page to the list (after setRefresh(true): replaces the list's content), ends a
     * running pull-to-refresh and redraws.
     */
    public void setPullData(List<T> list) {
        if (refresh) {
            mData.clear();
            refresh = false;
        }
        if (list != null) {
            mData.addAll(list);
        }
        loading = false;
        if (smartRefreshLayout != null) {
            smartRefreshLayout.finishRefresh();
        }
        notifyDataSetChanged();
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void setSmartRefreshLayout(SmartRefreshLayout smartRefreshLayout) {
        this.smartRefreshLayout = smartRefreshLayout;
    }

    /**
     * true: no further page is requested. The subclasses keep their own flag for the footer text.
     */
    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData = loadMoreNoData;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void addPageIndex() {
        pageIndex++;
    }

    public void resetPageIndex() {
        pageIndex = 0;
    }

    /**
     * More pages are requested while getPageIndex() is below this value (0 at the start).
     */
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    /**
     * 0 hides the footer row, 1 shows it (the default).
     */
    public void setFooterCount(int footerCount) {
        this.footerCount = footerCount;
    }

    public void setOnItemClickListener(BaseRecyclerAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
