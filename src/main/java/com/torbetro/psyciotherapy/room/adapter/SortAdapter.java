/*
 * Shows the name of each SortModel.DataBean in an R.layout.item_name row and reports taps through
 * an optional OnItemClickListener. The whole-row handler is attached only if a listener was set
 * when the row was bound. The name's own handler checks for the listener at tap time. Both
 * handlers report the row view and the position captured at bind time. getItem returns the raw
 * entry so a listener can look up what was tapped.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.SiteSort.SortModel;

import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<SortAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private List<SortModel.DataBean> mData;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    public SortAdapter(Context context, List<SortModel.DataBean> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public SortAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_name,parent,false);
        ViewHolder holder = new ViewHolder(view);
        holder.tvName = view.findViewById(R.id.tvName);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // If no listener exists at bind time, the row gets no click handler here, so a listener
        // set later reaches whole-row taps only on rows bound after it.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
        holder.tvName.setText(mData.get(position).getName());
        // This handler checks the listener on every tap, so taps on the text are reported even if
        // the listener was set after binding; it passes the row, not the TextView.
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });

    }
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Returns Object, so callers cast the result to SortModel.DataBean.
     */
    public Object getItem(int position){
        return mData.get(position);
    }

}
