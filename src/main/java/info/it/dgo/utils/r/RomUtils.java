package info.it.dgo.utils.r;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomUtils {

	/**
	 * MIUI sets ro.miui.ui.version.name (e.g. "V12"); other ROMs leave it empty.
	 */
	public static boolean checkIsMiuiRom() {
		return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
	}

	/**
	 * Reads a system property through the hidden android.os.SystemProperties. Null when it
	 * can't be read.
	 */
	private static String getSystemProperty(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			return (String) get.invoke(null, key);
		} catch (Exception e) {
			return null;
		}
	}

}
