/*
 * Lists staff as an avatar and a name, in one of two modes chosen by fromType. With an empty or
 * null fromType each row shows its face image, and a tap opens that person's detail screen with
 * their profile fields. With any other fromType the list acts as a picker: row 0 shows a fixed
 * no-selection image, rows whose isSelect is "1" are highlighted, and taps go to the listener as
 * the row position.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.DoctorTeacherDetailsActivity;
import com.torbetro.psyciotherapy.room.bean.Employee;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class ShopPeonAdapter extends RecyclerView.Adapter<ShopPeonAdapter.ViewHolder> {
    private List<Employee.DataBean> lists;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Empty or null selects browse mode; any other value selects picker mode, both while binding
     * and on click.
     */
    private String fromType;

    public ShopPeonAdapter(Context context, String fromType,List<Employee.DataBean> lists, final OnItemClickListener listener) {
        this.context=context;
        this.fromType=fromType;
        this.lists=lists;
        this.listener=listener;
    }
    /**
     * Holds the row's views so each bind skips the view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout onclick_ly;
        ImageView teacher_header;
        TextView teacher_name;
        RelativeLayout header_bg;

        public ViewHolder(View view) {
            super(view);
            onclick_ly=view.findViewById(R.id.onclick_ly);
            teacher_header=view.findViewById(R.id.teacher_header);
            teacher_name=view.findViewById(R.id.teacher_name);
            header_bg=view.findViewById(R.id.header_bg);
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_peon_item, parent, false);

        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Employee.DataBean dataBean=lists.get(position);
        // Browse mode sets only the name and circular avatar; the selection background and name
        // colour are set in picker mode alone.
        if(TextUtils.isEmpty(fromType)){
            holder.teacher_name.setText(dataBean.getName());
            GlideUtils.loadCircleHeader(context,HttpUrlUtil.APP_IMG_URL +dataBean.getFaceImage(),holder.teacher_header);
        }else {
            // In picker mode position 0 always shows the no_select drawable instead of a face,
            // whatever its data holds.
            if(position==0){
                Glide.with(context).load(R.drawable.no_select).into(holder.teacher_header);
            }else {
                GlideUtils.loadCircleHeader(context,HttpUrlUtil.APP_IMG_URL +dataBean.getFaceImage(),holder.teacher_header);
            }



            // Only the string "1" marks a selection, giving the teacher_ng background and
            // highlight name colour; any other value gets a white background and black text.
            if(dataBean.getIsSelect().equals("1")){
                holder.header_bg.setBackgroundResource(R.drawable.teacher_ng);
                holder.teacher_name.setTextColor(context.getResources().getColor(R.color.base_color_normal));
            }else {
                holder.header_bg.setBackgroundResource(R.color.white);
                holder.teacher_name.setTextColor(context.getResources().getColor(R.color.black));
            }

            holder.teacher_name.setText(dataBean.getName());

        }
        holder.onclick_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Browse mode opens the detail screen with the face image passed as a full URL;
                // picker mode only hands the bound position to the listener and leaves the
                // selection change to it.
                if(TextUtils.isEmpty(fromType)) {
                    Intent intent = new Intent(context, DoctorTeacherDetailsActivity.class);
                    intent.putExtra("Id", dataBean.getId());
                    intent.putExtra("Name", dataBean.getName());
                    intent.putExtra("Position", dataBean.getPosition());
                    intent.putExtra("Experience", dataBean.getExperience());
                    intent.putExtra("Remark", dataBean.getRemark());
                    intent.putExtra("FaceImage", HttpUrlUtil.APP_IMG_URL + dataBean.getFaceImage());
                    context.startActivity(intent);
                }else {
                    listener.onItemClick(position);
                }

            }
        });

    }
    @Override
    public int getItemCount() {
        // Counts the list given to the constructor, so changes to it appear once the adapter is
        // notified.
        return lists.size();
    }
}
