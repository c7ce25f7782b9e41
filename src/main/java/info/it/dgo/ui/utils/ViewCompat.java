package info.it.dgo.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size helpers in pixels of the current display.
 */
public class ViewCompat {

    /**
     * dp to whole pixels, rounded: at density 3, 67 dp gives 201.
     */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
