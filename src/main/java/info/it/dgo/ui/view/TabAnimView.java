package info.it.dgo.ui.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon of a bottom tab. The selected tab plays a short scale bounce.
 */
public class TabAnimView extends ImageView {

    private static final long ANIM_DURATION = 400;

    private ObjectAnimator animator;
    private int bitmapRes = 0;

    public TabAnimView(Context context) {
        super(context);
    }

    public TabAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the image resource; setting the one already shown does nothing.
     */
    public void setBitmapRes(int resId) {
        if (resId == bitmapRes) {
            return;
        }
        bitmapRes = resId;
        setImageResource(resId);
    }

    /**
     * Plays the bounce from the start: grow, shrink a little, settle at full size.
     */
    public void startAnim() {
        resetAnim();
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.25f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.25f, 0.9f, 1f));
        animator.setDuration(ANIM_DURATION);
        animator.start();
    }

    /**
     * Stops a running bounce and puts the icon back at full size.
     */
    public void resetAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        resetAnim();
        super.onDetachedFromWindow();
    }
}
