package info.it.dgo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import info.it.dgo.ui.utils.ViewCompat;

/**
 * Text tab. The focused one keeps its own text colour, bold, with a short bar under its text;
 * the others are grey.
 */
public class TabButton extends TextView {

    private static final int COLOR_NORMAL = 0xFF999999;
    private static final int COLOR_BAR = 0xFFFF5000;

    private boolean focused = false;
    /**
     * The text colour the view was created with, from the layout or the theme.
     */
    private int focusedColor;
    private Paint barPaint;
    private int barHeight;

    public TabButton(Context context) {
        super(context);
        init();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        focusedColor = getCurrentTextColor();
        barHeight = ViewCompat.dip2px(getContext(), 2);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(COLOR_BAR);
        setOnFocused(false);
    }

    /**
     * Shows this tab as the selected one (true) or as a plain one (false).
     */
    public void setOnFocused(boolean focused) {
        this.focused = focused;
        setSelected(focused);
        setTextColor(focused ? focusedColor : COLOR_NORMAL);
        getPaint().setFakeBoldText(focused);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!focused) {
            return;
        }
        // The bar is as wide as the text, centred at the bottom edge.
        float textWidth = getPaint().measureText(getText().toString());
        float barWidth = Math.min(textWidth, getWidth());
        float left = (getWidth() - barWidth) / 2f;
        canvas.drawRect(left, getHeight() - barHeight, left + barWidth, getHeight(), barPaint);
    }
}
