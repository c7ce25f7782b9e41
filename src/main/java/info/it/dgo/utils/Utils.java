package info.it.dgo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Utils {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, 32 chars. Null for a null input or a failure.
	 */
	public static String md5(String s) {
		if (s == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder buf = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				buf.append(String.format("%02x", b & 0xFF));
			}
			return buf.toString();
		} catch (Exception ex) {
			Logger.logE("md5", ex);
		}
		return null;
	}

}
