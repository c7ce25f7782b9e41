package info.it.dgo.ui.view.sm.util;

import android.content.Context;
import android.util.TypedValue;

public class SizeUtil {

	/**
	 * dp to pixels, unrounded, for this context's display.
	 */
	public static float Dp2Px(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

}
