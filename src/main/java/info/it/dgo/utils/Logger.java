/*
 * Thin wrappers over android.util.Log at error and debug level; overloads with no tag use the
 * simple class name "Logger", and those with no throwable pass null.
 */
package info.it.dgo.utils;

import android.util.Log;

public class Logger {

	public static final String TAG = Logger.class.getSimpleName();

	public static void logE(String info, String error, Throwable ex) {
		Log.e(info, error, ex);
	}

	public static void logE(String error) {
		logE(TAG, error, null);
	}

	public static void logE(String error, Throwable ex) {
		logE(TAG, error, ex);
	}

	public static void logD(String info, String msg, Throwable ex) {
		Log.d(info, msg, ex);
	}

	public static void logD(String info, String msg) {
		logD(info, msg, null);
	}

	public static void logD(String msg) {
		logD(TAG, msg, null);
	}

}
