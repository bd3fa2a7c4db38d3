package com.torbetro.psyciotherapy.room.banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：a ViewPager whose pages come from an {@link MZHolderCreator}, with a row of indicator
 * dots at the bottom. With looping on, the pager holds many copies of the pages so it can be
 * swiped both ways without end, and {@link #start()} advances one page every delayed time.
 * Every position handed out (page clicks, page-change callbacks, onBind) is the data index.
 */
public class MZBannerView<T> extends FrameLayout {

    /** Copies of the data list the pager holds when looping. */
    private static final int LOOP_COPIES = 500;

    /** Page click callback. */
    public interface BannerPageClickListener {
        /**
         * @param view     the tapped page's view
         * @param position index of the page in the list given to setPages
         */
        void onPageClick(View view, int position);
    }

    private ViewPager mViewPager;
    private LinearLayout mIndicatorContainer;
    private final List<View> mIndicators = new ArrayList<>();

    private List<T> mDatas = new ArrayList<>();
    private MZHolderCreator mCreator;
    private BannerPageClickListener mBannerPageClickListener;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    private int mDelayedTime = 3000;
    private boolean mCanLoop = true;
    private boolean mIsPlaying = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsPlaying || !isLooping()) {
                return;
            }
            int next = mViewPager.getCurrentItem() + 1;
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter != null && next >= adapter.getCount()) {
                // Reached the last copy: jump back to the same page in the middle copy, then go on.
                mViewPager.setCurrentItem(startItem() + getRealPosition(next - 1), false);
                next = mViewPager.getCurrentItem() + 1;
            }
            mViewPager.setCurrentItem(next, true);
            mHandler.postDelayed(this, mDelayedTime);
        }
    };

    public MZBannerView(Context context) {
        this(context, null);
    }

    public MZBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MZBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mViewPager = new ViewPager(context);
        mViewPager.setPageTransformer(false, new ScaleYTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mOnPageChangeListener != null && !mDatas.isEmpty()) {
                    mOnPageChangeListener.onPageScrolled(getRealPosition(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mDatas.isEmpty()) {
                    return;
                }
                int real = getRealPosition(position);
                selectIndicator(real);
                if (mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageSelected(real);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mIndicatorContainer = new LinearLayout(context);
        mIndicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        mIndicatorContainer.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(mIndicatorContainer, lp);
    }

    /** Time between two automatic page changes, in ms. */
    public void setDelayedTime(int delayedTime) {
        this.mDelayedTime = delayedTime;
    }

    /** Endless swiping and auto-play; applied by the next {@link #setPages}. */
    public void setCanLoop(boolean canLoop) {
        this.mCanLoop = canLoop;
    }

    public void setIndicatorVisible(boolean visible) {
        mIndicatorContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Keeps one listener (a later call replaces the earlier one, since adapters add one on every
     * bind). Positions passed to it are data indexes.
     */
    public void addPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.mOnPageChangeListener = onPageChangeListener;
    }

    public void setBannerPageClickListener(BannerPageClickListener bannerPageClickListener) {
        this.mBannerPageClickListener = bannerPageClickListener;
    }

    /**
     * Replaces all pages (stops auto-play) and shows the first one. Each page gets its own holder
     * from the creator.
     */
    public void setPages(List<T> datas, MZHolderCreator creator) {
        stopLoop();
        mIsPlaying = false;
        mDatas = datas == null ? new ArrayList<T>() : datas;
        mCreator = creator;

        initIndicators();

        mViewPager.setAdapter(new BannerPagerAdapter());
        mViewPager.setCurrentItem(isLooping() ? startItem() : 0, false);
        if (!mDatas.isEmpty()) {
            selectIndicator(0);
        }
    }

    /** Starts auto-play; does nothing unless looping is on and there are at least two pages. */
    public void start() {
        if (mViewPager.getAdapter() == null || !isLooping()) {
            return;
        }
        mIsPlaying = true;
        stopLoop();
        mHandler.postDelayed(mLoopRunnable, mDelayedTime);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hold auto-play while a finger is down.
        if (mIsPlaying) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                stopLoop();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                stopLoop();
                mHandler.postDelayed(mLoopRunnable, mDelayedTime);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsPlaying) {
            stopLoop();
            mHandler.postDelayed(mLoopRunnable, mDelayedTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    private void stopLoop() {
        mHandler.removeCallbacks(mLoopRunnable);
    }

    private boolean isLooping() {
        return mCanLoop && mDatas.size() > 1;
    }

    /** First item of the middle copy, i.e. data index 0. */
    private int startItem() {
        int half = mDatas.size() * LOOP_COPIES / 2;
        return half - half % mDatas.size();
    }

    private int getRealPosition(int position) {
        return position % mDatas.size();
    }

    private void initIndicators() {
        mIndicatorContainer.removeAllViews();
        mIndicators.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            mIndicatorContainer.addView(dot, lp);
            mIndicators.add(dot);
        }
    }

    private void selectIndicator(int index) {
        for (int i = 0; i < mIndicators.size(); i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == index ? 0xFFFFFFFF : 0x80FFFFFF);
            mIndicators.get(i).setBackground(d);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return isLooping() ? mDatas.size() * LOOP_COPIES : mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int real = getRealPosition(position);
            MZViewHolder<T> holder = (MZViewHolder<T>) mCreator.createViewHolder();
            final View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), real, mDatas.get(real));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBannerPageClickListener != null) {
                        mBannerPageClickListener.onPageClick(v, real);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
