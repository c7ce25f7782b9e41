/*
 * Static helpers that open an anchor's or product's link through an ACTION_VIEW intent, plus
 * package, permission and device checks. enterLiveRoom and changeLiveRoom each build a
 * FloatWindowManager listener, run it at once when fwm.checkPermission passes and otherwise only
 * call requestPermission. The listener picks ToDuan, ToZBJ or ToGetNewLink from the anchor's
 * i_status and status, select_anchor, or the type argument. ToZBJ and ToGetNewLink ask anchor_stat
 * for a current link on a new thread, and ToZBJ hands over to ToDuan2 when a successful reply's
 * status is not 2. ToDuan, ToDuan2 and ToZBJ share the static uri and handler.
 */
package info.it.dgo.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.umeng.analytics.MobclickAgent;

import info.it.dgo.App;
import info.it.dgo.AppService;
import info.it.dgo.ui.b.AnchProd;
import info.it.dgo.ui.b.Product;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppUtils {


	public static boolean checkImageHost(String host) {
		String regex = "^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}(/)";
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(host);
		return matcher.find();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isAllowed(Context ctx) {
		AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
		try {
			int aid = 10021;
			Class aopm_class = aom.getClass();
			Method checkOp = aopm_class.getMethod("checkOpNoThrow",
					new Class[]{Integer.TYPE, Integer.TYPE, String.class});
			int r = (Integer) checkOp.invoke(aom,
					new Object[]{aid, Process.myUid(), ctx.getPackageName()});
			if (r == AppOpsManager.MODE_ALLOWED) {
				return true;
			}
		} catch (Exception ex) {
			Log.e("AppUtils", "not support");
		}
		return false;
	}

	private static Map<String, String> apps = new HashMap<>();

	/**
	 * Bound to the main looper, so the toasts posted by ToDuan, ToDuan2 and ToZBJ show on the UI
	 * thread even when posted from a worker thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Resets linkindex and starts a beh call for the anchor on its own thread without waiting for
	 * it. Once the permission passes, i_status 2 with status 2 goes to ToDuan when select_anchor
	 * is 2, else to ToZBJ; i_status 2 with another status goes to ToDuan; a null anchor or another
	 * i_status goes to ToZBJ. isTureDuan is true exactly when ToDuan is chosen.
	 */
	public static void enterLiveRoom(final Context context, final AnchProd anchProd) {

		//enter_room 进入
		App.getInst().linkindex = 0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				App.getInst().getNcDefault().beh(7, anchProd.getAnchor().getId(), null);
			}
		}).start();

		final FloatWindowManager fwm = new FloatWindowManager();
		final FloatWindowManager.UserListener listener = new FloatWindowManager.UserListener() {
			@Override
			public void onChoose(boolean allow) {
				if (allow && fwm.checkPermission(context)) {


					//判断直播短视频
					if (anchProd.getAnchor() != null && anchProd.getAnchor().i_status == 2) {//如果有直播
						if (anchProd.getAnchor().getStatus() == 2) {//正在直播
							if (App.getInst().select_anchor == 2) {    //如果切换到短视频
								App.getInst().isTureDuan = true;
								ToDuan(context, anchProd, fwm);
							} else {//如果切换到直播
								App.getInst().isTureDuan = false;
								ToZBJ(context, anchProd, fwm);
							}
						} else {
							App.getInst().isTureDuan = true;
							ToDuan(context, anchProd, fwm);
						}
					} else {
						App.getInst().isTureDuan = false;
						ToZBJ(context, anchProd, fwm);
					}
				}
			}
		};
		fwm.setListener(listener);
		// With the permission held, the listener runs now on the caller's thread; otherwise only
		// requestPermission is called and the listener stays set on fwm.
		if (fwm.checkPermission(context)) {
			listener.onChoose(true);
		} else {
			fwm.requestPermission(context);
		}
	}

	private static Uri uri;
	/**
	 * Uses the first listed product, else getProduct2, and stops with a toast when there is none
	 * or its link is null or empty. If an activity resolves the link it starts in a new task; with
	 * the permission still held, music is unmuted and AppService gets the anchor's image, id and
	 * start flag and the product's categories. AP_FLOAT_PERM_REQ is then stored as 0; if nothing
	 * resolves, a toast naming the anchor's platform is posted instead.
	 */
	private static void ToDuan(final Context context, AnchProd anchProd, final FloatWindowManager fwm) {

		Product product;
		if (anchProd.getProduct() != null && anchProd.getProduct().size() > 0) {
			product = anchProd.getProduct().get(0);
		} else {
			product = anchProd.getProduct2();
		}
		if (product == null) {
			Toast.makeText(context, "暂无此条商品数据", Toast.LENGTH_SHORT).show();
			return;
		}
		if (product.getLink() == null || product.getLink().equals("")) {
			Toast.makeText(context, "暂无此条短视频链接", Toast.LENGTH_SHORT).show();
			return;
		}
		uri = Uri.parse(product.getLink());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			context.startActivity(intent);
			if (fwm.checkPermission(context)) {
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				//进入app内的悬浮窗服务
				Bundle extras = new Bundle();
				//商品可能没有 , 步入直播
				if (anchProd.getProduct2() != null && anchProd.getProduct2().getId() != null) {
					extras.putString("pid", product.getId());
				}
				extras.putString("image", anchProd.getAnchor().getImage());
				extras.putString("aid", anchProd.getAnchor().getId());
				extras.putStringArray("cats", product.getPcats());
				extras.putBoolean("start", anchProd.getAnchor().isStart());
				Intent in = new Intent(context, AppService.class);
				in.putExtras(extras);
				context.startService(in);
			}
			App.ap.put(Consts.AP_FLOAT_PERM_REQ, 0L);
		} else {
			Logger.logE("resolveActivity failed!!");
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "您的手机尚未安装" + anchProd.getAnchor().getPlat() + "APP！", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Follows ToDuan, except that the anchor's own link is used unless it equals "", in which case
	 * the product's link is used; pid comes from getProduct2 itself, and the no-product toast is
	 * posted rather than shown directly.
	 */
	private static void ToDuan2(final Context context, AnchProd anchProd, final FloatWindowManager fwm) {

		Product product;
		if (anchProd.getProduct() != null && anchProd.getProduct().size() > 0) {
			product = anchProd.getProduct().get(0);
		} else {
			product = anchProd.getProduct2();
		}
		if (product == null) {
			// Posted to the main looper, since this runs on ToZBJ's worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "暂无此条商品数据", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		uri = Uri.parse((anchProd.getAnchor().getLink().equals("") ? product.getLink() : anchProd.getAnchor().getLink()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			context.startActivity(intent);
			if (fwm.checkPermission(context)) {
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				//进入app内的悬浮窗服务
				Bundle extras = new Bundle();
				//商品可能没有 , 步入直播
				if (anchProd.getProduct2() != null && anchProd.getProduct2().getId() != null) {
					extras.putString("pid", anchProd.getProduct2().getId());
				}
				extras.putString("image", anchProd.getAnchor().getImage());
				extras.putString("aid", anchProd.getAnchor().getId());
				extras.putStringArray("cats", product.getPcats());
				extras.putBoolean("start", anchProd.getAnchor().isStart());
				Intent in = new Intent(context, AppService.class);
				in.putExtras(extras);
				context.startService(in);
			}
			App.ap.put(Consts.AP_FLOAT_PERM_REQ, 0L);
		} else {
			Logger.logE("resolveActivity failed!!");
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "您的手机尚未安装" + anchProd.getAnchor().getPlat() + "APP！", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * The lookup and every step after it run on a new thread, so the caller returns at once. Code
	 * 0 with data.status 2 opens data.link and, as in ToDuan, may start AppService and stores
	 * AP_FLOAT_PERM_REQ as 0; code 0 with another status sets isTureDuan and continues in ToDuan2
	 * on this thread. A null reply, another code or no data object ends the thread with nothing
	 * shown.
	 */
	private static void ToZBJ(final Context context, final AnchProd anchProd, final FloatWindowManager fwm) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Product product;
				if (anchProd.getProduct() != null && anchProd.getProduct().size() > 0) {
					product = anchProd.getProduct().get(0);
				} else {
					product = anchProd.getProduct2();
				}
				JSONObject jsonObject = App.getInst().getNcDefault().anchor_stat(anchProd.getAnchor().getId());
				// optInt gives 0 for a missing code, so a reply without one counts as success.
				if (jsonObject != null && jsonObject.optInt("code") == 0) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null && data.optInt("status") == 2) {
						uri = Uri.parse(data.optString("link"));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
							context.startActivity(intent);
							if (fwm.checkPermission(context)) {
								AudioManager audioManager = (AudioManager) context
										.getSystemService(Context.AUDIO_SERVICE);
								audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
								//进入app内的悬浮窗服务
								Bundle extras = new Bundle();
								//商品可能没有 , 步入直播
								if (product != null && product.getId() != null) {
									extras.putString("pid", product.getId());
								}
								extras.putString("image", anchProd.getAnchor().getImage());
								extras.putString("aid", anchProd.getAnchor().getId());
								extras.putStringArray("cats", product != null ? product.getPcats() : null);
								extras.putBoolean("start", anchProd.getAnchor().isStart());
								Intent in = new Intent(context, AppService.class);
								in.putExtras(extras);
								context.startService(in);
							}
							App.ap.put(Consts.AP_FLOAT_PERM_REQ, 0L);
						} else {
							Logger.logE("resolveActivity failed!!");
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "您的手机尚未安装" + anchProd.getAnchor().getPlat() + "APP！", Toast.LENGTH_LONG).show();
								}
							});
						}


					} else if (data != null && data.optInt("status") != 2) {
						App.getInst().isTureDuan = true;
						ToDuan2(context, anchProd, fwm);
					}

				}
			}
		}).start();
	}

	/**
	 * Sends the hroom event through MobclickAgent and bumps linkindex before the permission check,
	 * then acts only once the permission passes. type 2 opens the first product's link; any other
	 * type calls ToGetNewLink when i_status is not 2 or status is 2, and otherwise opens the first
	 * product's link. A null or empty product list shows a toast; a link no activity resolves is
	 * dropped without a message.
	 */
	public static void changeLiveRoom(final Context context, final AnchProd anchProd, int type) {
		MobclickAgent.onEvent(context,"hroom");
		final FloatWindowManager fwm = new FloatWindowManager();
		FloatWindowManager.UserListener listener = new FloatWindowManager.UserListener() {
			@Override
			public void onChoose(boolean allow) {
				if (allow && fwm.checkPermission(context)) {
					if (type == 2) {

						if (anchProd.getProduct() != null && anchProd.getProduct().size() > 0) { //如果有商品
							Uri uri = Uri.parse(anchProd.getProduct().get(0).getLink());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Log.e("TAG", "" + System.currentTimeMillis());
							if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								context.startActivity(intent);
							}
						} else {    //没有商品
							Toast.makeText(context, "暂无此条商品数据", Toast.LENGTH_SHORT).show();
						}

					}
					else {  //切直播
							if (anchProd.getAnchor().i_status == 2) {   //如果有直播
								if (anchProd.getAnchor().getStatus() == 2) {  //在线
									ToGetNewLink(context, anchProd, fwm);
								} else {    //离线
									if (anchProd.getProduct() != null && anchProd.getProduct().size() > 0) { //如果有商品
										Uri uri = Uri.parse(anchProd.getProduct().get(0).getLink());
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(uri);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										Log.e("TAG", "" + System.currentTimeMillis());
										if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
											context.startActivity(intent);
										}
									} else {    //没有商品
										Toast.makeText(context, "暂无此条商品数据", Toast.LENGTH_SHORT).show();
									}
								}
							} else {    //没拉到直播
									ToGetNewLink(context, anchProd, fwm);
							}
					}
				}
			}
		};
		// Counts every call, even while the permission is missing; enterLiveRoom sets it back to
		// 0.
		App.getInst().linkindex++;
		fwm.setListener(listener);
		if (fwm.checkPermission(context)) {
			listener.onChoose(true);
		} else {
			fwm.requestPermission(context);
		}

	}

	/**
	 * On a new thread, asks anchor_stat about the anchor. Code 0 opens data.link only when status
	 * is 2 and the link is non-empty, and otherwise does nothing; a null reply, another code, or
	 * an exception on the way opens the anchor's stored link instead. No AppService is started and
	 * no toast is shown on this path.
	 */
	private static void ToGetNewLink(final Context context, final AnchProd anchProd, final FloatWindowManager manager) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = App.getInst().getNcDefault().anchor_stat(anchProd.getAnchor().getId());
					if (jsonObject != null && jsonObject.optInt("code") == 0) {
						JSONObject data = jsonObject.optJSONObject("data");
						if (data != null && data.optInt("status") == 2 && !TextUtils.isEmpty(data.optString("link"))) {
							Uri uri = Uri.parse(data.optString("link"));
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Log.e("TAG", "" + System.currentTimeMillis());
							if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								context.startActivity(intent);
							}
						}
					} else {
						Uri uri = Uri.parse(anchProd.getAnchor().getLink());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
							context.startActivity(intent);
						}
					}
				}catch (Exception e){
					Uri uri = Uri.parse(anchProd.getAnchor().getLink());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						context.startActivity(intent);
					}
				}
			}
		}).start();


	}

	/**
	 * True only if every listed permission is granted to this package, stopping at the first
	 * denial; a null context gives false, an empty array true.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		if (context == null) {
			return false;
		}
		boolean ret = true;
		PackageManager pm = context.getPackageManager();
		for (String permission : permissions) {
			if (ret) {
				ret = (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			} else {
				break;
			}
		}
		return ret;
	}

	/**
	 * Hex digest of pkgName's first signature; null when the name is null or empty, the package is
	 * unknown, it has no signatures or digesting fails.
	 */
	public static String getSign(Context context, String pkgName) {
		Signature sgn[] = getRawSignature(context, pkgName);
		if (sgn == null || sgn.length == 0) {
			return null;
		}
		return getMessageDigest(sgn[0].toByteArray());
	}

	/**
	 * One char per int code, in order: {72, 105} gives "Hi".
	 */
	public static String rvt(int codes[]) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < codes.length; i++) {
			buf.append((char) codes[i]);
		}
		return buf.toString();
	}

	/**
	 * The algorithm name is what rvt builds from the int array below. Each hash byte gives two
	 * lowercase hex digits, high nibble first: byte 0xA5, which is -91 as an int, yields 'a' from
	 * (b >>> 4) & 0xF and '5' from b & 0xF. Any exception is logged and gives null.
	 */
	static final String getMessageDigest(byte[] bytes) {
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
			int[] s = new int[]{0x4d, 0x44, 0x35};
			String k = rvt(s);
			MessageDigest digest = MessageDigest.getInstance(k);
			digest.update(bytes);
			byte[] hash = digest.digest();
			int length = hash.length;
			char[] hexChars = new char[length * 2];
			int pos = 0;
			for (int i = 0; i < length; i++) {
				int b = hash[i];
				hexChars[(pos++)] = hexDigits[(0xF & b >>> 4)];
				hexChars[(pos++)] = hexDigits[(b & 0xF)];
			}
			return new String(hexChars);
		} catch (Exception ex) {
			Logger.logE("md", ex);
		}
		return null;
	}

	/**
	 * Null for a null or empty name, an unknown package or a null PackageInfo; otherwise the
	 * signatures field of the info fetched with flag 64.
	 */
	private static Signature[] getRawSignature(Context context, String pkgName) {
		if ((pkgName == null) || (pkgName.length() == 0)) {
			return null;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(pkgName, 64);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (info == null) {
			return null;
		}
		return info.signatures;
	}

	public static final String cid() {
		return Utils.md5(UUID.randomUUID().toString().replace("-", ""));
	}


	public static String getDeviceID(Context context) {
		// 取得设备ID。返回当前手机的IMEI号，GSM手机的IMEI 15位，CDMA手机虽然没有IMEI，但会返回一个ESN码（电子串号，14位）。
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Formats each non-empty hardware address as upper-case hex pairs joined by colons and keeps
	 * the one from the interface named wlan0, or null if no interface has that name. Bytes 0x02
	 * 0xAB build "02:AB:" and the trailing colon is cut, giving "02:AB".
	 */
	public static String  getMacAddress() throws SocketException {

		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		String macSerial = null;

		while (interfaces.hasMoreElements()) {
			NetworkInterface iF = interfaces.nextElement();
			byte[] addr = iF.getHardwareAddress();
			if (addr == null || addr.length == 0) {
				continue;
			}

			StringBuilder buf = new StringBuilder();
			for (byte b : addr) {
				buf.append(String.format("%02X:", b));
			}
			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}
			String mac = buf.toString();
			if (iF.getName().equals("wlan0")) {
				macSerial = mac;
			}
		}
		return macSerial;
	}

	public static boolean isAppDebuggable(Context context) {
		boolean debuggable = false;
		try {
			ApplicationInfo info = context.getApplicationInfo();
			debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ex) {
		}
		return debuggable;
	}

	/**
	 * True when a proxy host is set and the port is not -1. From Ice Cream Sandwich on, both come
	 * from the http.proxyHost and http.proxyPort system properties, with a missing port read as
	 * -1; older versions ask android.net.Proxy. A host with port 8888 gives true; no port or no
	 * host gives false.
	 */
	public static boolean isWifiProxy(Context context) {
		final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		String proxyAddress;
		int proxyPort;
		if (IS_ICS_OR_LATER) {
			proxyAddress = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
		} else {
			proxyAddress = android.net.Proxy.getHost(context);
			proxyPort = android.net.Proxy.getPort(context);
		}
		return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
	}

	//安装app
	public static void installApk(Context context, File filePath) {
		// From Nougat on, the file is handed over as a content URI from the FileProvider with
		// authority packageName + ".provider", with read permission granted to the receiving
		// activity; earlier versions pass a plain file URI.
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", filePath);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}

}
