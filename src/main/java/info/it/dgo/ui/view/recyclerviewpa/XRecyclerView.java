package info.it.dgo.ui.view.recyclerviewpa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import info.it.dgo.ui.utils.ViewCompat;

/**
 * RecyclerView with pull to refresh and load more. Dragging down while the list is at its top
 * moves it down; releasing past the trigger distance calls onRefresh. Scrolling until the last
 * visible item is within preLoadCount of the end calls onLoadMore. Each call holds its state
 * until the owner ends it with stopRefresh / stopLoadMore / setNoMore / reset.
 */
public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * The list moves half as far as the finger.
     */
    private static final float DRAG_RATE = 0.5f;

    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private int preLoadCount = 0;
    private boolean isLoadingData = false;
    private boolean isNoMore = false;
    private boolean isRefreshing = false;

    private float lastY = -1;
    private float pullDistance = 0;
    private int refreshTrigger;
    private int maxPull;

    public XRecyclerView(Context context) {
        super(context);
        init();
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        refreshTrigger = ViewCompat.dip2px(getContext(), 60);
        maxPull = ViewCompat.dip2px(getContext(), 150);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * How many items may still be below the last visible one when loading more starts; 0 waits
     * for the last item itself.
     */
    public void setPreLoadCount(int preLoadCount) {
        this.preLoadCount = Math.max(0, preLoadCount);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    /**
     * No further onLoadMore until reset() or a pull to refresh.
     */
    public void setNoMore() {
        isNoMore = true;
        isLoadingData = false;
    }

    public void stopLoadMore() {
        isLoadingData = false;
    }

    public void stopRefresh() {
        isRefreshing = false;
    }

    /**
     * Clears the loading and no-more states so paging can start again.
     */
    public void reset() {
        isLoadingData = false;
        isNoMore = false;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    private void checkLoadMore() {
        if (loadingListener == null || !loadingMoreEnabled || isLoadingData || isNoMore || isRefreshing) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        int last;
        if (layoutManager instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Each span has its own last item; the furthest one counts.
            int[] into = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            last = -1;
            for (int position : into) {
                last = Math.max(last, position);
            }
        } else {
            return;
        }
        int count = layoutManager.getItemCount();
        if (count > 0 && last >= count - 1 - preLoadCount) {
            isLoadingData = true;
            loadingListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Raw coordinates are not changed by the translation used while pulling.
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                pullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (canPull() && (pullDistance > 0 || (dy > 0 && !canScrollVertically(-1)))) {
                    pullDistance = Math.max(0, pullDistance + dy);
                    setTranslationY(Math.min(pullDistance * DRAG_RATE, maxPull));
                    if (pullDistance > 0) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullDistance > 0) {
                    boolean trigger = e.getActionMasked() == MotionEvent.ACTION_UP
                            && pullDistance * DRAG_RATE >= refreshTrigger;
                    pullDistance = 0;
                    animate().translationY(0).setDuration(200).start();
                    if (trigger) {
                        // A refresh starts from the first page, so more data may exist again.
                        isRefreshing = true;
                        isNoMore = false;
                        loadingListener.onRefresh();
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    private boolean canPull() {
        return pullRefreshEnabled && loadingListener != null && !isRefreshing;
    }
}
