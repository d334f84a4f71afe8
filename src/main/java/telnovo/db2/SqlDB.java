package telnovo.db2;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import telnovo.util.Datetime;

public class SqlDB {
	private static Date slow10s, slow2s;

	/** põe as colunas da linha atual na entidade */
	public static void loadEntity(ResultSet rs, Entity e, boolean lowerCase) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i);
			e.setNoUpdate(lowerCase ? column.toLowerCase() : column, rs.getObject(i));
		}
	}

	/** registra o fim de uma query lenta */
	public static synchronized void slowQuery(long seconds) {
		if (seconds > 10)
			slow10s = new Date();
		if (seconds > 2)
			slow2s = new Date();
	}

	/** houve query de mais de 10s terminada nos últimos segundos? */
	public static synchronized boolean slowQuery10sBefore(int seconds) {
		return slow10s != null && Datetime.secondsUntilNow(slow10s) < seconds;
	}

	/** houve query de mais de 2s terminada nos últimos segundos? */
	public static synchronized boolean slowQuery2sBefore(int seconds) {
		return slow2s != null && Datetime.secondsUntilNow(slow2s) < seconds;
	}
}
