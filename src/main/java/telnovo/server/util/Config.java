package telnovo.server.util;

import java.util.logging.Logger;

public class Config {
	public static final int DEBUG_ALL = 0;

	/** escreve o objeto como debug da classe */
	public static void debug(Class<?> c, int level, Object obj) {
		Logger.getLogger(c.getName()).fine(String.valueOf(obj));
	}
}
