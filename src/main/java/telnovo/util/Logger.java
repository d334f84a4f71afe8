package telnovo.util;

import java.util.Date;
import java.util.logging.Level;

/** Log da aplicação sobre java.util.logging: debug sai como FINE */
public class Logger {
	private final java.util.logging.Logger log;

	private Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	/** logger da classe que chamou */
	public static Logger getLogger() {
		return new Logger(new Throwable().getStackTrace()[1].getClassName());
	}

	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object o : parts) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(o);
		}
		return sb.toString();
	}

	/** a linha sai com o nome da classe do logger, não o desta */
	private void log(Level level, String msg, Throwable t) {
		log.logp(level, log.getName(), null, msg, t);
	}

	public void warn(Object... parts) {
		log(Level.WARNING, join(parts), null);
	}

	public void debug(Object... parts) {
		if (log.isLoggable(Level.FINE))
			log(Level.FINE, join(parts), null);
	}

	public void error(Throwable t) {
		log(Level.SEVERE, t.getMessage(), t);
	}

	public void error(Throwable t, String msg) {
		log(Level.SEVERE, msg, t);
	}

	public void debugWithMethodAndLine(String where, Object msg) {
		debug(where, msg);
	}

	public void warnWithMethodAndLine(String where, Object msg) {
		warn(where, msg);
	}

	/** uma linha no início da requisição */
	public void inicio(String counters, String clientIP, String url) {
		log(Level.INFO, join(">>", counters, clientIP, url), null);
	}

	/** uma linha no fim da requisição, com os ms desde t0 */
	public void fim(Date t0, String counters, String url) {
		log(Level.INFO, join("<<", counters, Datetime.dateDiffInMiliSeconds(new Date(), t0) + "ms", url), null);
	}
}
