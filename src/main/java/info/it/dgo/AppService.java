package info.it.dgo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import info.it.dgo.ui.view.DuckNewAssistView;
import info.it.dgo.utils.Logger;

/**
 * Shows the floating assistant over the live-stream app that utils.AppUtils has just opened.
 * Each start replaces the assistant with one for the anchor in the extras "aid", "cats" and
 * "start"; stopping the service removes it.
 */
public class AppService extends Service {

    private DuckNewAssistView assistView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String aid = intent.getStringExtra("aid");
        String[] cats = intent.getStringArrayExtra("cats");
        boolean start = intent.getBooleanExtra("start", false);

        // Only one assistant is shown at a time, so the previous one goes first.
        dismissAssist();
        assistView = new DuckNewAssistView(this, aid, cats, start);
        try {
            assistView.attachToWindowManager();
        } catch (RuntimeException e) {
            // The overlay permission was withdrawn since the caller checked it.
            Logger.logE("attach assist", e);
            assistView = null;
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        dismissAssist();
        super.onDestroy();
    }

    private void dismissAssist() {
        if (assistView != null && assistView.isVisiable()) {
            try {
                assistView.dismissSuspend();
            } catch (RuntimeException e) {
                Logger.logE("dismiss assist", e);
            }
        }
        assistView = null;
    }
}
