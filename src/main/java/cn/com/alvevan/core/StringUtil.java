package cn.com.alvevan.core;

/**
 * String helpers used by the connector and the activities.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * No separator before the first element; an empty array gives an empty string.
	 */
	public static String join(String[] array, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(array[i]);
		}
		return sb.toString();
	}
}
