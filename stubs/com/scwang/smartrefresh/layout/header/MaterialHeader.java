// Stand-in for SmartRefreshLayout 1.x (not served by any registry reachable here): the header
// placed as a child of SmartRefreshLayout in the layouts. It draws nothing itself; the spinner is
// the one of the parent SwipeRefreshLayout, which this view only colours.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MaterialHeader extends View {

    public MaterialHeader(Context context) {
        super(context);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colours the spinner of the enclosing refresh layout. */
    public void setColorSchemeColors(int... colors) {
        ViewParent parent = getParent();
        if (parent instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) parent).setColorSchemeColors(colors);
        }
    }
}
