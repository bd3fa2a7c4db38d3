/*
 * TitleItemDecoration keeps a reference to the caller's city list and reads it on every layout and
 * draw, so changes to that list show up without a new decoration. getItemOffsets reserves a band
 * of mTitleHeight above each row that starts a letter group, and onDraw paints the grey band and
 * its letter into that gap. Both decide through isGroupStart, so they always agree on which rows
 * get a title.
 */
package com.torbetro.psyciotherapy.room.SiteSort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Draws a group title (the pinyin letter of PinyinComparator.getLetter) above the first city of
 * each letter group. The list is expected in PinyinComparator order; an unsorted list simply gets
 * a title wherever the letter changes.
 */
public class TitleItemDecoration extends RecyclerView.ItemDecoration {

    private static final int COLOR_TITLE_BG = Color.parseColor("#FFEEEEEE");
    private static final int COLOR_TITLE_FONT = Color.parseColor("#FF999999");

    private List<SortModel.DataBean> mData;
    private Paint mPaint;
    private Rect mBounds;
    private int mTitleHeight;
    private int mTextLeft;

    public TitleItemDecoration(Context context, List<SortModel.DataBean> data) {
        mData = data;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converted once from dp to pixels and truncated, for example 30 dp at density 3 gives 90
        // px. The same value sizes both the offset and the painted band.
        mTitleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        mTextLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
        mBounds = new Rect();
    }

    /**
     * True for the first position and for each position whose letter differs from the one before.
     */
    private boolean isGroupStart(int position) {
        // The RecyclerView can report positions outside the list, such as -1 for a row being
        // removed. Those rows get no title instead of an index error.
        if (position < 0 || position >= mData.size()) {
            return false;
        }
        if (position == 0) {
            return true;
        }
        // For "北京", "包头", "上海", position 1 is not a group start (B after B) and position 2 is (S
        // after B).
        return !PinyinComparator.getLetter(mData.get(position).getName())
                .equals(PinyinComparator.getLetter(mData.get(position - 1).getName()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        if (isGroupStart(position)) {
            outRect.set(0, mTitleHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = params.getViewLayoutPosition();
            if (!isGroupStart(position)) {
                continue;
            }
            // The band ends where the child's top margin begins, which is the gap that
            // getItemOffsets opened above this row.
            int bottom = child.getTop() - params.topMargin;
            int top = bottom - mTitleHeight;
            mPaint.setColor(COLOR_TITLE_BG);
            c.drawRect(left, top, right, bottom, mPaint);
            String title = PinyinComparator.getLetter(mData.get(position).getName());
            mPaint.setColor(COLOR_TITLE_FONT);
            mPaint.getTextBounds(title, 0, title.length(), mBounds);
            // The baseline sits half the spare height above the band's bottom. With a 90 px band
            // and 36 px text bounds it goes 27 px above the bottom, which centres the letter's
            // bounds vertically.
            c.drawText(title, left + mTextLeft, bottom - (mTitleHeight - mBounds.height()) / 2f, mPaint);
        }
    }
}
