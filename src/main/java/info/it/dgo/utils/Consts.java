/*
 * Static string constants shared by the app: two host URLs and the keys of two stored preference
 * values.
 */
package info.it.dgo.utils;

public class Consts {

	public static String IMG_HOST = "https://m.app.example";

	public static String RES_HOST = "https://m.app.example";

	public static String AP_FLOAT_PERM_REQ = "AP_FLOAT_PERM_REQ";

	public static String AP_USER_INFO = "SINF";

}
