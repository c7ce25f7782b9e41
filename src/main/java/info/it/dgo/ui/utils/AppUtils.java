package info.it.dgo.ui.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * UI helpers; not the same class as info.it.dgo.utils.AppUtils.
 */
public class AppUtils {

    /**
     * Time of the last back press that asked for confirmation, 0 when none.
     */
    private static long lastBackTime = 0;

    /**
     * "Press back again to exit": the first back press shows a toast, a second one within 2 s
     * finishes the activity. Both return TRUE (handled). Any other key returns null, so the
     * caller's normal key handling applies.
     */
    public static Boolean exit(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackTime > 2000) {
            Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackTime = now;
        } else {
            lastBackTime = 0;
            activity.finish();
        }
        return Boolean.TRUE;
    }
}
