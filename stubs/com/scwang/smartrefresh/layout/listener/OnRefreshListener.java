// Stand-in for SmartRefreshLayout 1.x (not served by any registry reachable here): the callback
// run when the user pulls the list down (or autoRefresh() is called).
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
