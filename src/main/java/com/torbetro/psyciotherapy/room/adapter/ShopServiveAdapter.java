/*
 * Binds a list of products into rows of R.layout.all_service_item, showing the price with a yen
 * sign, the service time in minutes, the name and a cover image loaded through GlideUtils. Each
 * row's button reads the stored "token" from SPUtils: if it is empty, the user is sent to
 * LoginActivity, and otherwise AffirmOrderActivity opens with the product's id, name, service time
 * and original price as extras. The adapter keeps a reference to the caller's list, so later
 * changes to it appear only after the caller notifies the adapter.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.AffirmOrderActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.ArrayList;

public class ShopServiveAdapter extends RecyclerView.Adapter<ShopServiveAdapter.ViewHolder>{

    /**
     * Rows are read from this list by position, and getItemCount returns its size, so the list
     * must not be null.
     */
    private ArrayList<IndexProductBean.DataBean> products;
    /**
     * Used to load images, read the token and start both activities.
     */
    private Context context;

    public ShopServiveAdapter(Context context, ArrayList<IndexProductBean.DataBean> products){
        this.context = context;
        this.products = products;
    }
    @Override
    public ShopServiveAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.all_service_item,parent,false);
        return new ShopServiveAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShopServiveAdapter.ViewHolder holder, final int position) {
        final IndexProductBean.DataBean dataBean = products.get(position);
        // The flagless fromHtml is deprecated from API 24 (N). Both branches turn the "&yen;"
        // entity into a yen sign placed before the price.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.re_pic.setText(Html.fromHtml("&yen;",Html.FROM_HTML_MODE_LEGACY).toString()+dataBean.getOriginalPrice());
        }else {
            holder.re_pic.setText(Html.fromHtml("&yen;").toString()+dataBean.getOriginalPrice());
        }
        // Appends the "分钟" suffix to the raw value, e.g. 50 becomes "50分钟".
        holder.re_time.setText(dataBean.getServiceTime()+"分钟");
        holder.re_title.setText(dataBean.getName());
        // The URL is plain concatenation, so getTitlePicture must be a path relative to
        // APP_IMG_URL; the same course_template drawable is passed for both drawable arguments.
        GlideUtils.loadCourseImage(context, HttpUrlUtil.APP_IMG_URL + dataBean.getTitlePicture(), R.drawable.course_template, R.drawable.course_template,holder.re_iv);
        holder.re_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is read when the button is tapped, not when the row is bound, so a
                // login after binding takes effect without rebinding.
                if (TextUtils.isEmpty((String)SPUtils.get(context,"token",""))){
                    context.startActivity(new Intent(context, LoginActivity.class));
                }else {
                    Intent intent = new Intent(context, AffirmOrderActivity.class);
                    // These string keys are case-sensitive and are the only way the product
                    // reaches the order screen.
                    intent.putExtra("Id",dataBean.getId());
                    intent.putExtra("Name",dataBean.getName());
                    intent.putExtra("ServiceTime",dataBean.getServiceTime());
                    intent.putExtra("OriginalPrice",dataBean.getOriginalPrice());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Looks up the five row views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView re_iv;
        TextView re_title;
        TextView re_pic;
        TextView re_time;
        TextView re_bt;

        public ViewHolder(View view){
            super(view);
            re_iv=view.findViewById(R.id.re_iv);
            re_title=view.findViewById(R.id.re_title);
            re_time=view.findViewById(R.id.re_time);
            re_pic=view.findViewById(R.id.re_pic);
            re_bt=view.findViewById(R.id.re_bt);

        }
    }
}
