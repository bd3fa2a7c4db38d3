/*
 * Binds a detail screen as one pull-refresh list. It has a single header row (view type 1001)
 * holding an image banner and a description, then comment rows (1000) and a footer (1002). Comment
 * rows sit one position after their data index, so both the data lookup and the like callback
 * subtract one. Each header bind reassigns the banner view and wires its page clicks to the banner
 * listener. It then sets looping and indicators by page count, hands over the pages and starts the
 * banner. The footer follows the loading flag set through setLoadMoreNoData.
 */
package com.torbetro.psyciotherapy.room.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.banner.MZBannerView;
import com.torbetro.psyciotherapy.room.banner.MZHolderCreator;
import com.torbetro.psyciotherapy.room.banner.MZViewHolder;
import com.torbetro.psyciotherapy.room.bean.ChoicenessComment;
import com.torbetro.psyciotherapy.room.callback.BannerOnItemClickListener;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.BaseViewHolder;
import com.torbetro.psyciotherapy.room.myrecyclerview.adapter.PullRefreshAdapter;
import com.torbetro.psyciotherapy.room.utils.DateUtil;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;

import java.util.List;

public class ChoicenessDetailsAdapter extends PullRefreshAdapter<ChoicenessComment.DataBean> {

    private Context context;

    /**
     * False by default, so the footer shows the spinner until setLoadMoreNoData(true) is called.
     * It takes effect on the footer's next bind.
     */
    private boolean loadMoreNoData;

    private com.torbetro.psyciotherapy.room.callback.OnItemClickListener listener;

    private BannerOnItemClickListener bannerOnItemClickListener;


    /**
     * Fixed at construction and written into the header on every header bind. Nothing here changes
     * it afterwards.
     */
    private String describe;

    private List<String> banners;

    /**
     * Reassigned on each header bind. initBanners and setBanner act on this field, so it must be
     * set before they run.
     */
    private MZBannerView bannerView;

    public ChoicenessDetailsAdapter(Context context, List<ChoicenessComment.DataBean> list, List<String> banners, String describe,
                                    com.torbetro.psyciotherapy.room.callback.OnItemClickListener listener, BannerOnItemClickListener bannerOnItemClickListener) {
        // The 1 goes with the header layout and matches the one header row. This is why comment
        // rows use position - 1 below.
        super(context, list, 1, R.layout.choiceness_header_item, R.layout.choiceness_item);
        this.context = context;
        this.banners = banners;
        this.describe = describe;
        this.listener = listener;
        this.bannerOnItemClickListener = bannerOnItemClickListener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {

        int viewType = getItemViewType(position);
        if (viewType == 1001) {

            // This must be assigned before initBanners runs, because initBanners reads the field
            // rather than the holder.
            bannerView = holder.findViewById(R.id.bannerView);

            bannerView.setBannerPageClickListener(new MZBannerView.BannerPageClickListener() {
                @Override
                public void onPageClick(View view, int position) {
                    // This position is the banner page index from the inner parameter, which
                    // shadows the row position.
                    bannerOnItemClickListener.onBannerItemClick(position);
                }
            });

            // The local name shadows the field, so the text below comes from this.describe.
            TextView describe = holder.findViewById(R.id.describe);

            // Runs on every header bind, setting the pages again and calling start again.
            initBanners();
            describe.setText(this.describe);

        } else if (viewType == 1000) {
            ImageView header_iv = holder.findViewById(R.id.header_iv);
            TextView user_name = holder.findViewById(R.id.user_name);
            TextView time = holder.findViewById(R.id.time);
            TextView comment_content = holder.findViewById(R.id.comment_content);
            ImageView pollex_iv = holder.findViewById(R.id.pollex_iv);
            TextView pollex_num = holder.findViewById(R.id.pollex_num);

            // The header takes position 0, so position 1 reads the first comment.
            ChoicenessComment.DataBean dataBean = getData().get(position - 1);

            GlideUtils.loadCircleHeader(mContext, dataBean.getUserImg(), header_iv);

            if (TextUtils.isEmpty(dataBean.getUser_nickname())) {
                user_name.setText("示例用户");
            } else {
                user_name.setText(dataBean.getUser_nickname());
            }
            comment_content.setText(dataBean.getContent());
            pollex_num.setText(dataBean.getFabulous());
            if (dataBean.getIs_fabulous().equals("1")) {
                pollex_iv.setBackgroundResource(R.drawable.pollex_down);
            } else {
                pollex_iv.setBackgroundResource(R.drawable.pollex_item_up);
            }
            time.setText(DateUtil.timestampToDateStr(Long.parseLong(dataBean.getCreate_time())));

            pollex_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the data index, so tapping the row at position 3 reports
                    // 2.
                    listener.onItemClick(position - 1);
                }
            });

        } else if (viewType == 1002) {

            ProgressBar mProgressBar = holder.findViewById(R.id.progressBar);
            TextView textView = holder.findViewById(R.id.footer_tv);
            if (loadMoreNoData) {
                mProgressBar.setVisibility(View.GONE);
                textView.setText("没有更多数据了");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                textView.setText("正在加载中...");
            }
        }

        // The superclass bind runs last here, after the row views are filled.
        super.onBindViewHolder(holder, position);
    }

    public void setLoadMoreNoData(boolean loadMoreNoData) {
        this.loadMoreNoData = loadMoreNoData;
    }

    /**
     * A null or empty list hides the banner. The delay is set to 5000 for any non-empty list.
     * Looping and the indicator are turned on only for two or more pages, so a single image stays
     * still with no indicator.
     */
    private void initBanners() {
        if (null != banners && banners.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setDelayedTime(5000);
            if (banners.size() > 1) {
                bannerView.setCanLoop(true);
                bannerView.setIndicatorVisible(true);
            } else {
                bannerView.setCanLoop(false);
                bannerView.setIndicatorVisible(false);
            }
            setBanner(bannerView, banners);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The page-change listener only logs the selected page. setPages receives the image strings
     * and a creator that makes one BannerViewHolder per page, and start is called once the pages
     * are set.
     */
    private void setBanner(final MZBannerView mMZBanner, List<String> data) {

        mMZBanner.addPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        //设置数据
        mMZBanner.setPages(data, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });

        // Called after setPages, so the banner starts with its pages already in place.
        mMZBanner.start();

    }

    /**
     * createView inflates a page and keeps its ImageView, and onBind later fills that same view.
     * createView must therefore run before onBind on a given instance.
     */
    public class BannerViewHolder implements MZViewHolder<String> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.choiceeness_banner_item, null);
            mImageView = view.findViewById(R.id.banner_iv);
            return view;
        }

        /**
         * Each banner string is loaded as given, without the image base URL prefix.
         */
        @Override
        public void onBind(Context context, int position, String data) {
            // 数据绑定
            GlideUtils.loadCourseImage(context, data, R.drawable.course_template, R.drawable.course_template, mImageView);
        }
    }
}
