package telnovo.util;

public class Str {
	/** 0 quando null ou não é número */
	public static int strToInt(String s) {
		return (int) strToDouble(s);
	}

	/** 0 quando null ou não é número */
	public static double strToDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String left(String s, int n) {
		return s.length() <= n ? s : s.substring(0, n);
	}
}
