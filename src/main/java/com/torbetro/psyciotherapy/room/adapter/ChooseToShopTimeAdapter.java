/*
 * Shows selectable time slots, each a map of strings. The "title" entry is the label, and "select"
 * picks the look: "0" for unselected, anything else for selected. Tapping a slot only reports its
 * position to the listener. The adapter never changes the maps, so the caller updates "select"
 * values and notifies the adapter to redraw.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseToShopTimeAdapter extends RecyclerView.Adapter<ChooseToShopTimeAdapter.ViewHolder> {

    private Context context;

    /**
     * Kept by reference, so changes the caller makes to the maps show on the next bind.
     */
    private ArrayList<HashMap<String, String>> times;

    private OnItemClickListener listener;

    public ChooseToShopTimeAdapter(Context context, ArrayList<HashMap<String, String>> list, OnItemClickListener listener) {
        this.context = context;
        this.times = list;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_to_shop_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        HashMap<String, String> map = times.get(position);
        // Each map needs a non-null "select" value, since equals is called on it. Both branches
        // set the background and the text colour, because a recycled holder keeps the look of its
        // previous slot.
        if (map.get("select").equals("0")) {
            holder.onclick_ly.setBackgroundResource(R.drawable.select_time__up);
            holder.time.setTextColor(context.getResources().getColor(R.color.font_5252));
        } else {
            // Any value other than "0", such as "1", gets white text on the selected background.
            holder.time.setTextColor(context.getResources().getColor(R.color.white));
            holder.onclick_ly.setBackgroundResource(R.drawable.select_time_down);
        }

        // A missing "title" yields null, which leaves the label empty.
        holder.time.setText(map.get("title"));

        holder.onclick_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the position captured at the last bind.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the list size, so an empty list shows no slots.
        return times.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView time;
        RelativeLayout onclick_ly;

        public ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.time);
            onclick_ly = itemView.findViewById(R.id.onclick_ly);
        }
    }
}
