/*
 * Keeps a gap after every item and paints a drawable into it. getItemOffsets reserves size px
 * after each child except the last, and onDraw fills that same gap, so both methods must agree
 * through isLast on which item is last.
 */
package com.torbetro.psyciotherapy.room.myrecyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider of {@code size} px between rows (orientation {@link RecyclerView#VERTICAL}) or
 * between columns ({@link RecyclerView#HORIZONTAL}). {@code inset} px are left free at the start
 * of each divider (left side for rows, top for columns). No divider follows the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private int size;
    private int inset;
    private Drawable divider;

    public DividerItemDecoration(Context context, int orientation, int size, int inset, Drawable divider) {
        this.orientation = orientation;
        this.size = size;
        this.inset = inset;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last item gets no offset, so the list ends flush.
        if (isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == RecyclerView.HORIZONTAL) {
            outRect.set(0, 0, size, 0);
        } else {
            // Any orientation other than HORIZONTAL is treated as vertical and reserves space
            // below the child.
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With a null drawable the gaps from getItemOffsets stay reserved but are left blank.
        if (divider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == RecyclerView.HORIZONTAL) {
                // Adding translationX keeps the divider beside its child while the child is
                // animated.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop() + inset, left + size,
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                // Example: child bottom 100, bottomMargin 0, size 2 and inset 16 give bounds from
                // paddingLeft + 16 across, and from 100 down to 102.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft() + inset, top,
                        parent.getWidth() - parent.getPaddingRight(), top + size);
            }
            divider.draw(c);
        }
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with NO_POSITION, such as one being removed, is never treated as last, so it
        // keeps its gap.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
