/*
 * Draws a fixed column of 27 index labels, sizing the text to the view so every label fits its
 * row.
 */
package com.torbetro.psyciotherapy.room.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 字母索引条：draws A-Z and # top to bottom, each letter centred in an equal share of the height.
 * The city screen keeps it hidden, so it only draws.
 */
public class WaveSideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.parseColor("#999999"));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the height inside the padding is shared among the letters; a view with no room
        // draws nothing.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        float itemHeight = height / (float) LETTERS.length;
        // Text is 80% of the row height or of the full width, whichever is smaller. Example: 540
        // px of height gives 20 px rows, so a 100 px wide bar uses 16 px text.
        mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Centres each glyph in its row, with ascent negative. For a 20 px row with ascent -15 and
        // descent 4, the baseline is 15.5 px below the row's top.
        float baselineOffset = (itemHeight - fm.ascent - fm.descent) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], x, getPaddingTop() + itemHeight * i + baselineOffset, mPaint);
        }
    }
}
