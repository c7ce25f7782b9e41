package info.it.dgo.utils;

import java.nio.charset.StandardCharsets;

public class Utils {

	/**
	 * Lower-case hex digest of the UTF-8 bytes, made by AppUtils.getMessageDigest. Null for a null
	 * input or a failure.
	 */
	public static String md5(String s) {
		return s == null ? null : AppUtils.getMessageDigest(s.getBytes(StandardCharsets.UTF_8));
	}

}
