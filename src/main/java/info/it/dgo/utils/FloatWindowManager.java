package info.it.dgo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import info.it.dgo.App;

/**
 * Checks and asks for the overlay ("draw over other apps") permission the floating assistant
 * needs. The user's answer to the request goes to the listener.
 */
public class FloatWindowManager {

	public interface UserListener {
		/**
		 * allow is true when the user went to the setting, which does not mean it was granted.
		 */
		void onChoose(boolean allow);
	}

	private UserListener listener;

	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	public boolean checkPermission(Context context) {
		return Settings.canDrawOverlays(context);
	}

	/**
	 * Records the request time under Consts.AP_FLOAT_PERM_REQ, so a screen can return to the room
	 * when the user comes back, then asks. From an activity a dialog asks first; from any other
	 * context (the assistant's service) the setting opens at once.
	 */
	public void requestPermission(final Context context) {
		App.ap.put(Consts.AP_FLOAT_PERM_REQ, System.currentTimeMillis());
		Activity activity = findActivity(context);
		if (activity == null || activity.isFinishing()) {
			openSetting(context);
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage("需要悬浮窗权限")
				.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openSetting(context);
						choose(true);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						choose(false);
					}
				})
				.setCancelable(false)
				.show();
	}

	private void choose(boolean allow) {
		if (listener != null) {
			listener.onChoose(allow);
		}
	}

	/**
	 * Opens this app's page of the overlay setting. NEW_TASK lets a non-activity context start it.
	 */
	private static void openSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.logE("overlay setting", e);
		}
	}

	/**
	 * The activity behind a context, unwrapping ContextWrappers, or null.
	 */
	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
