/*
 * Stand-in for com.scwang.smartrefresh.layout.listener.OnRefreshListener of the SmartRefreshLayout
 * 1.0.x library (com.scwang.smartrefresh:SmartRefreshLayout), which no registry available to this
 * build serves. Same package, name and method as the library.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Called when a pull down at the top of the content starts a refresh.
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshlayout);
}
