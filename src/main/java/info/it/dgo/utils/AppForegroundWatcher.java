/*
 * Keeps a weak reference to the activity most recently created, started or resumed, and sets it to
 * null when any activity is paused, stopped or destroyed, as reported through the application
 * lifecycle callbacks. getCurrentActivity hands back that field directly, so callers get null
 * after a pause, stop or destroy and must still check whether the referent is gone.
 */
package info.it.dgo.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class AppForegroundWatcher implements Application.ActivityLifecycleCallbacks {

	private Context context;
	private WeakReference<Activity> curr;

	private TimerTask tt = null;

	public AppForegroundWatcher(Context context) {
		this.context = context;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		curr = new WeakReference<>(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		curr = new WeakReference<>(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		curr = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		curr = null;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		curr = null;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		curr = null;
	}

	public WeakReference<Activity> getCurrentActivity() {
		return curr;
	}
}
