/*
 * Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout of the SmartRefreshLayout 1.0.x
 * library (com.scwang.smartrefresh:SmartRefreshLayout), which no registry available to this build
 * serves. It declares only the members this app calls, with the library's signatures.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A layout around scrolling content that refreshes on a pull down at the top and loads more at
 * the end.
 */
public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);

    /**
     * Ends the refresh after delayed milliseconds.
     */
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishRefresh(boolean success);

    /**
     * Ends the load-more after delayed milliseconds.
     */
    RefreshLayout finishLoadmore(int delayed);

    RefreshLayout finishLoadmore(boolean success);

    /**
     * Ends the load-more and starts no other until resetNoMoreData.
     */
    RefreshLayout finishLoadmoreWithNoMoreData();

    RefreshLayout resetNoMoreData();

    RefreshLayout setEnableRefresh(boolean enable);

    /**
     * Whether scrolling to the end is enough to load more, without pulling up.
     */
    RefreshLayout setEnableAutoLoadmore(boolean enable);

    /**
     * Whether a pull up loads more while the content does not fill the layout.
     */
    RefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enable);

    /**
     * Pull-up distance needed to load more, as a multiple of the footer height.
     */
    RefreshLayout setFooterTriggerRate(float rate);
}
