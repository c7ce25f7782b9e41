package info.it.dgo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import info.it.dgo.ui.utils.ViewCompat;

/**
 * Round skip button: its text sits on a dark disc, and a ring around it fills clockwise from the
 * top over the countdown time. It is only a display; the caller does the navigation.
 */
public class CountDownProgressView extends TextView {

    /**
     * Used when start() runs and setTimeMillis is never called.
     */
    private static final long DEFAULT_TIME_MILLIS = 3000;

    private Paint circlePaint;
    private Paint ringPaint;
    private RectF ringRect = new RectF();
    private float ringWidth;
    /**
     * Read on every frame, so a time set after start() still applies to the running ring.
     */
    private long timeMillis = 0;
    /**
     * Uptime of start(), or -1 before it.
     */
    private long startTime = -1;

    public CountDownProgressView(Context context) {
        super(context);
        init();
    }

    public CountDownProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountDownProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        ringWidth = ViewCompat.dip2px(getContext(), 2);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0x80000000);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0xFFFF5000);
    }

    /**
     * Starts the ring from empty; the duration is whatever setTimeMillis gives, even later.
     */
    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        invalidate();
    }

    /**
     * Share of the countdown that has passed, from 0 to 1.
     */
    private float getProgress() {
        if (startTime < 0) {
            return 0f;
        }
        long duration = timeMillis > 0 ? timeMillis : DEFAULT_TIME_MILLIS;
        float progress = (SystemClock.uptimeMillis() - startTime) / (float) duration;
        return Math.min(1f, Math.max(0f, progress));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Round: the larger side is used for both, within what the parent allows.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float progress = getProgress();
        if (progress > 0) {
            ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(ringRect, -90, 360 * progress, false, ringPaint);
        }
        // The text is drawn over the disc.
        super.onDraw(canvas);
        if (startTime >= 0 && progress < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
