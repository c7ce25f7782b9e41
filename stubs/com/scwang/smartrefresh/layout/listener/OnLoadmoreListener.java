/*
 * Stand-in for com.scwang.smartrefresh.layout.listener.OnLoadmoreListener of the SmartRefreshLayout
 * 1.0.x library (com.scwang.smartrefresh:SmartRefreshLayout), which no registry available to this
 * build serves. Same package, name and method as the library.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Called when reaching or pulling up at the end of the content starts a load-more.
 */
public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshlayout);
}
