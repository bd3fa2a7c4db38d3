// Stand-in for SmartRefreshLayout 1.x (not served by any registry reachable here): the refresh
// layout type handed to OnRefreshListener. Holds only the members the app calls.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Hides the refresh spinner. */
    void finishRefresh();

    /** Shows the refresh spinner and runs the refresh listener, as a pull would. */
    void autoRefresh();

    /** false stops the pull gesture from starting a refresh. */
    void setEnableRefresh(boolean enabled);
}
