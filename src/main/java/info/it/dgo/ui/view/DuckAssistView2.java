/*
 * Builds a floating widget with an icon above an inflated dialog, stacked vertically and
 * right-aligned, and shows it in an overlay window that follows the finger when dragged. Each
 * constructor calls init to build the two children. attachToWindowManager must run before
 * updateSuspend or dismissSuspend, because it sets myWm and gives the view the window layout
 * params those methods read. dispatchTouchEvent turns each move into a position step for
 * updateSuspend and consumes every event, so the children receive none.
 */
package info.it.dgo.ui.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import info.it.dgo.R;
import info.it.dgo.ui.utils.ViewCompat;

public class DuckAssistView2 extends LinearLayout {

    private Context mContext;
    /**
     * Pixel size of 67dp, used to place the window one icon width in from the right screen edge.
     */
    private int icon_size;
    private ImageView icon;
    private static final String TAG = DuckAssistView2.class.getSimpleName();
    private FrameLayout messageDialog;

    public DuckAssistView2(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public DuckAssistView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public DuckAssistView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public DuckAssistView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * Runs from every constructor after mContext is set, since dip2px and the inflater both need
     * that context.
     */
    void init() {

        // 创建内容
        setOrientation(VERTICAL);
        setGravity(Gravity.RIGHT);
        icon_size = ViewCompat.dip2px(mContext, 67);

        // 图标
        icon = new ImageView(mContext);
        icon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_duck_r));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(lp);
        icon.setLayoutParams(lp);
        addView(icon);

        // 信息
        messageDialog = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_dialog, null, false);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int dp_5 = ViewCompat.dip2px(mContext, 5);

        // The 5dp right margin keeps the dialog just off the right edge, which the right gravity
        // would otherwise put it against.
        lp.setMargins(0, 0, dp_5, 0);

        messageDialog.setLayoutParams(lp);
        addView(messageDialog);
    }

    public void attachToWindowManager() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                //小悬浮窗的宽
                WindowManager.LayoutParams.WRAP_CONTENT,
                //小悬浮窗的高
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0,
                //透明
                PixelFormat.TRANSPARENT);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to windows behind it,
        // FLAG_NOT_FOCUSABLE keeps key input away from it, and FLAG_SHOW_WHEN_LOCKED lets it show
        // over the lock screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        int screenHeight = ViewCompat.getScreenHeight(mContext);
        int screenWidth = ViewCompat.getScreenWidth(mContext);

        // 初始位置
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner. For example, a
        // 1080px-wide screen with a 201px icon gives x = 879.
        params.x = screenWidth - icon_size;
        // One third of the way down, e.g. a height of 1920 gives 640; the multiply happens before
        // the integer divide.
        params.y = screenHeight * 1 / 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        myWm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        myWm.addView(this, params);
    }

    /**
     * Needs attachToWindowManager to have run first, because myWm is null until then.
     */
    public void dismissSuspend() {
        myWm.removeView(this);
    }

    /**
     * Shifts the window by the given offsets from its current position. Once the view is added,
     * getLayoutParams returns the WindowManager params that attachToWindowManager passed in.
     */
    public void updateSuspend(int addX, int addY) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        params.x += addX;
        params.y += addY;
        Log.d("ss", "updateSuspend, x: " + params.x + ", y: " + params.y);
        myWm.updateViewLayout(this, params);
    }
    /**
     * Set by attachToWindowManager and used by every later window call.
     */
    WindowManager myWm;
    float mStartX;
    float mStartY;
    float mStopX;
    float mStopY;
    int w;
    int h;

    /**
     * Recorded on ACTION_DOWN, together with the touch start position.
     */
    long touchStartTime;//触摸时间
    float touchStartX;//触摸X坐标
    float touchStartY;//触摸Y坐标

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        mStopX = event.getRawX();
        mStopY = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getRawX();
                mStartY = event.getRawY();

                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                touchStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // The step since the previous event; the start point is then moved up to it so the
                // next move measures only new travel. For example, a start of 500 and a move to
                // 512 give w = 12, and the start becomes 512.
                w = (int)(mStopX - mStartX);
                h = (int)(mStopY - mStartY);
                mStartX = mStopX;
                mStartY = mStopY;
                updateSuspend(w, h);

                break;
            case MotionEvent.ACTION_UP:
                w = (int)(mStopX - mStartX);
                h = (int)(mStopY - mStartY);

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

                if ((mStopX - touchStartX) < 30 && (mStartY - touchStartY) < 30) {
                    long currentTime = System.currentTimeMillis();
                }
                break;
        }
        // Returning true consumes every event here, so the icon and dialog never get touches.
        return true;
    }

}
