/*
 * Shows recommended products as cards with an image, name, service minutes and original price.
 * Tapping a card opens the product's store page. The card's button starts an order only when a
 * login token is stored and otherwise opens the login screen. The list passed in is used directly,
 * so its size and order are what the adapter shows.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.AffirmOrderActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.activity.ShopDetailsActivity;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.ViewHolder> {
    private ArrayList<IndexProductBean.DataBean> products;
    private Context context;
    public RecommendAdapter(Context context, ArrayList<IndexProductBean.DataBean> products) {
        this.products=products;
        this.context=context;
    }
    /**
     * Looks up the card's views once per inflated row so each bind only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout onclick_ly;
        ImageView re_iv;
        TextView re_title;
        TextView re_time;
        TextView re_pic;
        TextView re_bt;
        public ViewHolder(View view) {
            super(view);
            onclick_ly=view.findViewById(R.id.onclick_ly);
            re_iv=view.findViewById(R.id.re_iv);
            re_title=view.findViewById(R.id.re_title);
            re_time=view.findViewById(R.id.re_time);
            re_pic=view.findViewById(R.id.re_pic);
            re_bt=view.findViewById(R.id.re_bt);
        }
    }
    /**
     * Inflates the card without attaching it to the parent; the RecyclerView attaches it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_recommend_item, parent, false);

        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final IndexProductBean.DataBean dataBean=products.get(position);
        // The price prefix is the yen entity, using the flags overload from API 24 up; an original
        // price of 199 reads ¥199.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            holder.re_pic.setText(Html.fromHtml("&yen;",Html.FROM_HTML_MODE_LEGACY).toString()+dataBean.getOriginalPrice());
        }else {
            holder.re_pic.setText(Html.fromHtml("&yen;").toString()+dataBean.getOriginalPrice());
        }
        // Service time is shown in minutes, so 50 becomes "50分钟".
        holder.re_time.setText(dataBean.getServiceTime()+"分钟");
        holder.re_title.setText(dataBean.getName());
        // The picture path is appended to the image base URL, and the course template drawable is
        // passed for both fallback images.
        GlideUtils.loadCourseImage(context, HttpUrlUtil.APP_IMG_URL+dataBean.getTitlePicture(),R.drawable.course_template,R.drawable.course_template,holder.re_iv);
        holder.onclick_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row opens the store, not the product: it passes the store id, with
                // "home" as the origin.
                Intent intent=new Intent(context, ShopDetailsActivity.class);
                intent.putExtra("Id",dataBean.getStoreId());
                intent.putExtra("from","home");
                context.startActivity(intent);
            }
        });
        holder.re_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or missing token counts as logged out and sends the user to login
                // instead of the order screen.
                String token=(String) SPUtils.get(context,"token","");
                if(TextUtils.isEmpty(token)){
                    context.startActivity(new Intent(context, LoginActivity.class));
                }else {
                    // Order confirmation gets the product id, name, service time and original
                    // price under these keys.
                    Intent intent=new Intent(context, AffirmOrderActivity.class);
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
}
