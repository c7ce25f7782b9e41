/*
 * Wraps one private SharedPreferences file named by ns with typed get and put calls, and keeps the
 * user as JSON text under the AP_USER_INFO key. Each write goes through commit, so it is written
 * to disk before the call returns.
 */
package info.it.dgo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public class AppPreference {

	SharedPreferences prefs;

	public AppPreference(Context context, String ns) {
		prefs = context.getSharedPreferences(ns, Context.MODE_PRIVATE);
	}

	public int get(String k, int defval) {
		return prefs.getInt(k, defval);
	}

	public void put(String k, int v) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(k, v);
		editor.commit();
	}

	public long get(String k, long defval) {
		return prefs.getLong(k, defval);
	}

	public void put(String k, long v) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(k, v);
		editor.commit();
	}

	public void put(String k, String s) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(k, s);
		editor.commit();
	}

	public String get(String k, String def) {
		return prefs.getString(k, def);
	}

	public boolean contains(String k) {
		return prefs.contains(k);
	}

	public void remove(String k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(k);
		editor.commit();
	}

	/**
	 * A null user leaves any cached value in place.
	 */
	public void cacheUser(JSONObject user) {
		if (user != null) {
			put(Consts.AP_USER_INFO, user.toString());
		}
	}

	/**
	 * Gives null when nothing or an empty string is stored; text that does not parse is logged and
	 * its key removed, so later calls return null at once.
	 */
	public JSONObject cachedUser() {
		String raw = get(Consts.AP_USER_INFO, "");
		JSONObject user = null;
		if (!TextUtils.isEmpty(raw)) {
			try {
				user = new JSONObject(raw);
			} catch (Exception e) {
				Logger.logE("cu", e);
				remove(Consts.AP_USER_INFO);
			}
		}
		return user;
	}

}
