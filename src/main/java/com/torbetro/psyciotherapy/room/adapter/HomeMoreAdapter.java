/*
 * Binds a pull-refresh list made of one header row, course items and a loading footer.
 * onBindViewHolder branches on the view type: 1001 builds the header (banner carousel, four
 * category shortcuts and a recommendation list), 1000 binds a course item, and 1002 sets the
 * footer text. Item rows read getData() at position-1 because the header sits at position 0.
 * Header binding stores the banner view in a field that initBanners and setBanner then configure,
 * so those only work after a header bind. The footer depends on the flag set through
 * setLoadMoreNoData, and the city code given through setCityNO is passed on to category screens.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.activity.CassifyListActivity;
import com.torbetro.psyciotherapy.room.activity.LoginActivity;
import com.torbetro.psyciotherapy.room.activity.PubilcWebViewActivity;
import com.torbetro.psyciotherapy.room.banner.IndexProductBean;
import com.torbetro.psyciotherapy.room.banner.MZBannerView;
import com.torbetro.psyciotherapy.room.banner.MZHolderCreator;
import com.torbetro.psyciotherapy.room.banner.MZViewHolder;
import com.torbetro.psyciotherapy.room.bean.HomeChoiceness;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeMoreAdapter extends PullRefreshAdapter<HomeChoiceness.DataBean> {

    private Context context;
    private List<HashMap<String,String>> banners;
    /**
     * Assigned only when the header row binds; initBanners dereferences it, so it must not run
     * before the first header bind.
     */
    private MZBannerView bannerView;
    /**
     * Defaults to false, so the footer shows the spinner and loading text until
     * setLoadMoreNoData(true) is called.
     */
    private boolean loadMoreNoData;
    /**
     * Entries 0 to 3 feed the four header shortcuts in order; each shortcut reads the "id" and
     * "typeId" keys of its entry.
     */
    private ArrayList<HashMap<String, String>> classifs;
    private ArrayList<IndexProductBean.DataBean> products;
    private String CityNO;

    private OnItemClickListener listener;

    public HomeMoreAdapter(Context context, List<HomeChoiceness.DataBean> datas, List<HashMap<String,String>> banners,  ArrayList<HashMap<String, String>> classifs, ArrayList<IndexProductBean.DataBean> products,OnItemClickListener listener,String CityNO) {
        // Hands the data list and the header and item layouts to the base adapter; the base class
        // decides which view type each position gets.
        super(context, datas,1, R.layout.home_header, R.layout.home_more_item);
        this.context = context;
        this.banners = banners;
        this.listener=listener;
        this.classifs=classifs;
        this.products=products;
        this.CityNO = CityNO;
    }

    /**
     * The shortcut listeners read this field when they are clicked, not when they are bound, so a
     * new value applies to the next click without rebinding.
     */
    public void setCityNO(String CityNO) {
        this.CityNO = CityNO;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        int type = getItemViewType(position);
        if(type==1001){
            bannerView  = holder.findViewById(R.id.bannerView);
            final TextView home_zhongyi  = holder.findViewById(R.id.home_zhongyi);
            final TextView home_muying  = holder.findViewById(R.id.home_muying);
            final TextView home_meirong  = holder.findViewById(R.id.home_meirong);
            final TextView home_yanglao  = holder.findViewById(R.id.home_yanglao);
            TextView tuijian_tv  = holder.findViewById(R.id.tuijian_tv);
            TextView chooser_tx  = holder.findViewById(R.id.chooser_tx);

            // The section title above the course items is hidden while the data list is empty, so
            // the header shows no title over an empty list.
            if(getData().size()==0){
                chooser_tx.setVisibility(View.GONE);
            }else {
                chooser_tx.setVisibility(View.VISIBLE);
            }
            /**
             * 点击banner监听
             */
            bannerView.setBannerPageClickListener(new MZBannerView.BannerPageClickListener() {

                @Override
                public void onPageClick(View view, int position) {
                    // The clicked page index is used directly on the banner list, and the
                    // "url_name" value is opened in the web view only when it matches the WEB_URL
                    // pattern; any other value makes the click do nothing.
                    HashMap<String,String> bannerData = banners.get(position);
                    boolean flag = Patterns.WEB_URL.matcher(bannerData.get("url_name")).matches();
                    if(flag){//url Web
                        Intent intent = new Intent(context, PubilcWebViewActivity.class);
                        intent.putExtra("webUrl",bannerData.get("url_name"));
                        context.startActivity(intent);
                    }
                }
            });

            home_zhongyi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each shortcut checks that the list is longer than its own index before
                    // reading it. With two entries, only the first two shortcuts open anything and
                    // the last two ignore clicks. The button's displayed text becomes the title
                    // extra.
                    if (classifs.size()>0){
                        Intent intent = new Intent(context, CassifyListActivity.class);
                        intent.putExtra("title",home_zhongyi.getText().toString());
                        intent.putExtra("id",classifs.get(0).get("id"));
                        intent.putExtra("typeId",classifs.get(0).get("typeId"));
                        intent.putExtra("CityNO",CityNO);
                        context.startActivity(intent);
                    }
                }
            });
            home_muying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (classifs.size()>1){
                        Intent intent = new Intent(context, CassifyListActivity.class);
                        intent.putExtra("title",home_muying.getText().toString());
                        intent.putExtra("id",classifs.get(1).get("id"));
                        intent.putExtra("typeId",classifs.get(1).get("typeId"));
                        intent.putExtra("CityNO",CityNO);
                        context.startActivity(intent);
                    }
                }
            });

            home_meirong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (classifs.size()>2){
                        Intent intent = new Intent(context, CassifyListActivity.class);
                        intent.putExtra("title",home_meirong.getText().toString());
                        intent.putExtra("id",classifs.get(2).get("id"));
                        intent.putExtra("typeId",classifs.get(2).get("typeId"));
                        intent.putExtra("CityNO",CityNO);
                        context.startActivity(intent);
                    }
                }
            });

            home_yanglao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (classifs.size()>3){
                        Intent intent = new Intent(context, CassifyListActivity.class);
                        intent.putExtra("title",home_yanglao.getText().toString());
                        intent.putExtra("id",classifs.get(3).get("id"));
                        intent.putExtra("typeId",classifs.get(3).get("typeId"));
                        intent.putExtra("CityNO",CityNO);
                        context.startActivity(intent);
                    }
                }
            });

            // The recommendation heading is shown only when there is at least one product, whether
            // the list is null or empty.
            if(products==null||products.size()==0){
                tuijian_tv.setVisibility(View.GONE);
            }else {
                tuijian_tv.setVisibility(View.VISIBLE);
            }

            MyRecyclerView recommendRecyclerView  =  holder.findViewById(R.id.recommendRecyclerView);
            // Must run after bannerView is assigned above, because initBanners works on that
            // field.
            initBanners();
            // A fresh RecommendAdapter is created on every header bind, using the same products
            // list reference.
            recommendRecyclerView.setAdapter(new RecommendAdapter(context,products));
        }
        else if(type==1000){
            View left_v = holder.findViewById(R.id.left_v);
            View right_v = holder.findViewById(R.id.right_v);
            // The layout alternates by position. Position 1 (data index 0) shows left_v, and
            // position 2 (data index 1) shows right_v.
            if (position%2 != 0){
                left_v.setVisibility(View.VISIBLE);
                right_v.setVisibility(View.GONE);
            }else {
                left_v.setVisibility(View.GONE);
                right_v.setVisibility(View.VISIBLE);
            }

            ImageView iv_pic  = holder.findViewById(R.id.iv_pic);
            TextView title_tv  = holder.findViewById(R.id.title_tv);
            ImageView teacher_header  = holder.findViewById(R.id.teacher_header);
            TextView teacher_name  = holder.findViewById(R.id.teacher_name);
            final ImageView collect_iv  = holder.findViewById(R.id.collect_iv);
            TextView collect_tv  = holder.findViewById(R.id.collect_tv);

            // Subtracts 1 to skip the header row, so adapter position 1 maps to the first data
            // entry.
            final HomeChoiceness.DataBean dataBean = getData().get(position-1);
            GlideUtils.loadCourseRoundImage(mContext,dataBean.getCover_img() ,R.drawable.course_template2,R.drawable.course_template2,iv_pic);
            GlideUtils.loadCircleHeader(mContext, dataBean.getUserImg(), teacher_header);
            teacher_name.setText(dataBean.getUser_nickname());
            collect_tv.setText(dataBean.getFabulous());
            title_tv.setText(dataBean.getDescribe());

            // An Is_fabulous value of "1" means liked and shows collect_down; any other string
            // shows collect_up.
            if(dataBean.getIs_fabulous().equals("1")){
                collect_iv.setBackgroundResource(R.drawable.collect_down);
            }else {
                collect_iv.setBackgroundResource(R.drawable.collect_up);
            }
            collect_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty stored token sends the user to login and returns early, so the item
                    // listener is not notified.
                    String token = (String) SPUtils.get(context, "token", "");
                    if(TextUtils.isEmpty(token)){//用户未登录
                        context.startActivity(new Intent(context, LoginActivity.class));
                        return;
                    }
                    // The icon is toggled only when isFastClick returns true, and the toggle is
                    // based on the bean's current flag, which this handler does not change. The
                    // listener below is called either way.
                    if(AppUtils.isFastClick()){
                        if(dataBean.getIs_fabulous().equals("1")){//喜欢，则切换为未喜欢
                            collect_iv.setBackgroundResource(R.drawable.collect_up);
                        }else {//未喜欢，则切换为喜欢
                            collect_iv.setBackgroundResource(R.drawable.collect_down);
                            // The animation plays only when switching to liked. setFillBefore
                            // keeps its starting state applied before it begins.
                            Animation collectAnim = AnimationUtils.loadAnimation(mContext, R.anim.collect_anim);
                            collectAnim.setFillBefore(true);
                            collect_iv.startAnimation(collectAnim);
                        }
                    }
                    // Reports the data index rather than the adapter position, using the position
                    // captured when the row was bound.
                    listener.onItemClick(position-1);
                }
            });
        }else if(type==1002){
            ProgressBar progressBar  = holder.findViewById(R.id.progressBar);
            TextView footer_tv  = holder.findViewById(R.id.footer_tv);
            // The flag set by setLoadMoreNoData picks the footer state: it either hides the
            // spinner with a no-more-data message or shows it with a loading message.
            if(loadMoreNoData){//没有更多数据了
                progressBar.setVisibility(View.GONE);
                footer_tv.setText("没有更多数据了");
            }else {
                progressBar.setVisibility(View.VISIBLE);
                footer_tv.setText("正在加载中...");
            }
        }
        // The base class bind runs after every branch, including view types not handled here.
        super.onBindViewHolder(holder, position);
    }

    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData=loadMoreNoData;
    }

    /**
     * Shows the carousel only for a non-null, non-empty list and sets a delay of 5000 ms. Looping
     * and the indicator are enabled only for more than one banner, so a single banner stays static
     * with no dots, and an empty list hides the view.
     */
    private void initBanners() {
        if(banners!=null&&banners.size()>0){
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setDelayedTime(5000);
            if(banners.size()>1){
                bannerView.setCanLoop(true);//设置可以无限轮播
                bannerView.setIndicatorVisible(true);
            }else {
                bannerView.setCanLoop(false);
                bannerView.setIndicatorVisible(false);
            }
            setBanner(bannerView,banners);
        }else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置轮播数据源
     */
    private void setBanner(MZBannerView view, final List<HashMap<String, String>> images) {
        // Registers a page listener that only logs the selected index. It is added each time
        // setBanner runs, which happens on each header bind.
        view.addPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("zw", "onPageScrolled---->" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The creator returns a new BannerViewHolder for each page it is asked for, and the pages
        // are the banner maps themselves.
        view.setPages(images, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });
        // Starts the automatic page turning configured in initBanners.
        view.start();
    }


    /**
     * Each holder keeps the image view found in createView, and onBind loads the "img_url" of its
     * page into that view, so createView must run before onBind on the same holder.
     */
    public class BannerViewHolder implements MZViewHolder<HashMap<String,String>> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
            mImageView = view.findViewById(R.id.banner_iv);
            return view;
        }

        @Override
        public void onBind(Context context, int position, HashMap<String,String>data) {
            GlideUtils.loadCourseImage(context,data.get("img_url"), R.drawable.course_template2,R.drawable.course_template2,mImageView);
        }
    }


}
