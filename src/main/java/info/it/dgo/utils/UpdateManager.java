package info.it.dgo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import info.it.dgo.App;
import info.it.dgo.ui.activity.Main2Activity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks app/c for a newer version (run on its own thread), then prompts, downloads and installs it.
 */
public class UpdateManager implements Runnable {

	private static final String TAG = UpdateManager.class.getSimpleName();

	/**
	 * True once the server reports a version code above the installed one.
	 */
	private volatile boolean ready = false;

	/**
	 * The reply's data: v, name, url, desc.
	 */
	private volatile JSONObject info;

	/**
	 * The downloaded APK waiting for the "install unknown apps" permission.
	 */
	private volatile File pendingApk;

	public UpdateManager() {
	}

	@Override
	public void run() {
		try {
			App app = App.getInst();
			JSONObject res = app.getNcDefault().versionInfo();
			if (res == null || res.optInt("code") != 0) {
				return;
			}
			JSONObject data = res.optJSONObject("data");
			if (data == null || TextUtils.isEmpty(data.optString("url"))) {
				return;
			}
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			long current = PackageInfoCompat.getLongVersionCode(pi);
			if (data.optLong("v", 0) > current) {
				info = data;
				ready = true;
			}
			Logger.logD(TAG, "version " + current + ", latest " + data.optLong("v", 0));
		} catch (Exception e) {
			Logger.logE(TAG, "run", e);
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Shows the update prompt on the UI thread (may be called from any thread).
	 */
	public void promote(final Activity activity) {
		final JSONObject data = info;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (data == null) {
					goMain(activity);
					return;
				}
				if (activity.isFinishing()) {
					return;
				}
				String desc = data.optString("desc");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("发现新版本");
				builder.setMessage("版本：" + data.optString("name") + (TextUtils.isEmpty(desc) ? "" : "\n" + desc));
				builder.setCancelable(false);
				builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download(activity, data);
					}
				});
				builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goMain(activity);
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Retries a pending install once the user has allowed installs from this app; otherwise nothing.
	 */
	public void onResumeAfterManageUnknownAppSources() {
		File apk = pendingApk;
		if (apk == null) {
			return;
		}
		Context ctx = App.getInst();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.getPackageManager().canRequestPackageInstalls()) {
			pendingApk = null;
			AppUtils.installApk(ctx, apk);
		}
	}

	private void goMain(Activity activity) {
		Intent intent = new Intent(activity, Main2Activity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Downloads data.url on a worker thread, then installs it on the UI thread. A failure opens the
	 * main screen.
	 */
	private void download(final Activity activity, final JSONObject data) {
		Toast.makeText(activity, "正在下载新版本…", Toast.LENGTH_SHORT).show();
		new Thread() {
			@Override
			public void run() {
				File apk = null;
				try {
					File dir = activity.getExternalFilesDir(null);
					if (dir == null) {
						dir = activity.getCacheDir();
					}
					apk = fetch(data.optString("url"), new File(dir, "dgo_" + data.optLong("v", 0) + ".apk"));
				} catch (Exception e) {
					Logger.logE(TAG, "download", e);
				}
				final File file = apk;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (file == null) {
							Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
							goMain(activity);
						} else {
							install(activity, file);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * On Android 8+ without the install permission, keeps the file and opens the settings page.
	 */
	private void install(Activity activity, File apk) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			pendingApk = apk;
			Toast.makeText(activity, "请允许安装未知来源应用", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
			return;
		}
		pendingApk = null;
		AppUtils.installApk(activity, apk);
	}

	/**
	 * GETs url into target (through a temporary file); a non-2xx status throws.
	 */
	private static File fetch(String url, File target) throws IOException {
		File tmp = new File(target.getPath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		if (target.exists() && !target.delete()) {
			throw new IOException("cannot replace " + target);
		}
		if (!tmp.renameTo(target)) {
			throw new IOException("cannot rename " + tmp);
		}
		return target;
	}

}
