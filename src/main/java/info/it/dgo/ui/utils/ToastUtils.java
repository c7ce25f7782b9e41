package info.it.dgo.ui.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One instance per process, holding the application context so no activity is kept alive.
 */
public class ToastUtils {

    private static ToastUtils instance;
    private final Context context;

    private ToastUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ToastUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ToastUtils(context);
        }
        return instance;
    }

    /**
     * A plain short system toast; call it on the main thread.
     */
    public void showToastSystem(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
