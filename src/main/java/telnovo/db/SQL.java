/*
 * Maps bean classes to database rows: it builds select, insert, update and delete statements from
 * a bean's annotations and column values, runs them on the thread's connection, and copies result
 * rows into new bean instances. The query and write entry points first store the bean class,
 * example bean, caller SQL and key values in instance fields. getPreparedStatement then picks a
 * query shape from which of those fields are set, and getList runs it, pages the rows and converts
 * each one through rsToBean. Database work takes its connection from DB.getThreadConnection and
 * releases it with DB.closeThreadConnection in a finally block. getList, getValue and update log
 * queries slower than two seconds and report them to SqlDB, while static caches remember which
 * date and now functions the database accepts.
 */
package telnovo.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import telnovo.beans.AllColumns;
import telnovo.beans.Bean;
import telnovo.beans.PK;
import telnovo.beans.Table;
import telnovo.beans.WhereColumns;
import telnovo.db2.SqlDB;
import telnovo.server.util.Config;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.MyException;
import telnovo.util.Str;

public class SQL<T extends Bean> {
	public static final Logger LOGGER = Logger.getLogger();
	/**
	 * Row limit meaning no limit: getList still stops after this many rows, and when given this
	 * value it skips the fetch-size hint and does not presize the list.
	 */
	private static final int INFINITE = 999999;
	/**
	 * State for the current call: the getList, getUniqueBean, insert, update, delete and exec
	 * entry points assign all four fields before doing any work, and getPreparedStatement decides
	 * the query shape from which of them are non-null.
	 */
	private Class<T> beanClass;
	private T bean;
	private String sql;
	private Object[] pk;

	public SQL() {
	}

	public SQL(Connection conn) {
		// the given connection is ignored; the thread connection is used instead
	}

	public String getTablename() throws MyException {
		if (beanClass == null) {
			throw new MyException("No class defined.");
		}
		String table = beanClass.getSimpleName();
		if (beanClass.isAnnotationPresent(Table.class)) {
			table = beanClass.getAnnotation(Table.class).name();
		}
		return table;
	}

	/**
	 * Query by example: the bean's non-null columns become equality conditions, or its complete
	 * key becomes the condition when getKey returns one without nulls.
	 */
	public List<T> getList(T bean) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * Same as the example query, but the conditions are merged into the caller's SQL, keeping its
	 * where, group by and order by parts.
	 */
	public List<T> getList(T bean, String sql) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = sql;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * Reads every row of the class's table.
	 */
	public List<T> getList(Class<T> beanClass) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.bean = null;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * Runs the caller's SQL unchanged and returns rows initialRow through initialRow+maxRows-1,
	 * counting from 1.
	 */
	public List<T> getList(Class<T> beanClass, String sql, int initialRow, int maxRows) throws InstantiationException,
			IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(initialRow, maxRows);
	}

	public List<T> getList(Class<T> beanClass, String sql) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	public List<T> getList(Class<T> beanClass, Object[] pk) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = null;
		this.bean = null;
		this.pk = pk;
		return getList(1, INFINITE);
	}

	/**
	 * Returns the first matching row or null; only one row is converted even when more match.
	 */
	public T getUniqueBean(T bean) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = bean;
		this.beanClass = (Class<T>) bean.getClass();
		this.sql = null;
		this.pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(T bean, String sql) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = bean;
		this.beanClass = (Class<T>) bean.getClass();
		this.sql = sql;
		this.pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, int pk) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = null;
		this.beanClass = beanClass;
		this.sql = null;
		this.pk = new Integer[] { pk };
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, Object[] pk) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = null;
		this.beanClass = beanClass;
		this.sql = null;
		this.pk = pk;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, String sql) throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getUniqueBean();
	}

	/**
	 * Reads with a limit of one row, so the fetch size becomes 3 and at most one bean is built.
	 */
	private T getUniqueBean() throws SQLException, InstantiationException, IllegalAccessException, MyException {
		List<T> list = getList(1, 1);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	private PreparedStatement getPreparedStatement(Connection conn) throws SQLException, MyException {
		if (sql != null && bean == null) {
			LOGGER.debugWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), sql);
			return conn.prepareStatement(DB.addThread(sql));
		}
		// SELECT * FROM PERSON
		if (bean == null && pk == null) {
			sql = "select * from " + getTablename();
			return conn.prepareStatement(DB.addThread(sql));
		}
		// A composite key is used only when none of its parts is null; otherwise the bean falls
		// through to the column-by-column query below.
		if (bean != null && pk == null) {
			Object key = bean.getKey();
			if (key != null) {
				if (key instanceof Object[]) {
					Object[] keys = (Object[]) key;
					boolean flagTemNull = false;
					for (int i = keys.length - 1; i >= 0; i--) {
						if (keys[i] == null) {
							flagTemNull = true;
							break;
						}
					}
					if (!flagTemNull) {
						pk = keys;
					}
				} else {
					pk = new Object[] { key };
				}
			}
		}
		// SELECT * FROM PERSON WHERE (ID=1)
		if (pk != null) {
			if (!beanClass.isAnnotationPresent(PK.class)) {
				throw new MyException("No @PK definition in " + beanClass.getName());
			}
			String select = sql;
			String where = "";
			String delim = " where ";
			String groupOrderBy = "";
			if (sql == null) {
				sql = "select * from " + getTablename();
				select = sql;
			}
			String[] columns = beanClass.getAnnotation(PK.class).columns();
			if (columns.length == 0) {
				throw new RuntimeException("@PK in class '" + beanClass.getCanonicalName()
						+ "' must contain at least one column.");
			}
			for (int i = 0; i < columns.length && i < pk.length; i++) {
				where += delim + "(" + columns[i] + "=?)";
				delim = " and "; // primeira vez tem espaco, += acima
			}
			sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			for (int i = 0; i < columns.length && i < pk.length; i++) {
				pstmt.setObject(i + 1, pk[i]);
			}
			debug(sql);
			return pstmt;
		}
		// SELECT * FROM PERSON WHERE (NAME=?)
		if (bean != null) {
			String select = sql;
			String where = "";
			String delim = " where ";
			String groupOrderBy = "";
			if (sql == null) {
				sql = "select * from " + getTablename();
				select = sql;
			}

			// Splits the caller SQL by case-sensitive lowercase search: the tail from the earlier
			// of group by and order by is set aside, then the text from where onward starts the
			// where part, so new conditions are joined to it with and.
			int w = sql.indexOf("where");
			int g = sql.lastIndexOf("group by");
			int o = sql.lastIndexOf("order by");
			{
				if (o != -1 && (g == -1 || o < g)) {
					groupOrderBy = select.substring(o);
					select = select.substring(0, o);
				} else if (g != -1 && (w == -1 || w < g)) {
					groupOrderBy = select.substring(g);
					select = select.substring(0, g);
				}
				if (w != -1) {
					where = select.substring(w);
					delim = " and "; // primeira vez tem espaco, += acima
					select = select.substring(0, w);
				}
			}

			String whereColumns = null;
			String columns = null;
			if (beanClass.isAnnotationPresent(AllColumns.class)) {
			}

			// @WhereColumns admits only columns whose lowercased name occurs anywhere in its
			// lowercased value.
			if (beanClass.isAnnotationPresent(WhereColumns.class)) {
				whereColumns = beanClass.getAnnotation(WhereColumns.class).value();
			}
			List<Object> params = new ArrayList<Object>();
			Iterator<String> it = bean.getColunns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				// Columns starting with an underscore never become conditions; insert and update
				// skip the same prefix.
				if (column.startsWith("_")) {
					continue;
				}
				if (columns != null && !columns.toLowerCase().contains(column.toLowerCase())) {
					continue;
				}
				if (whereColumns != null && !whereColumns.toLowerCase().contains(column.toLowerCase())) {
					continue;
				}
				Object value = bean.get(column);
				// Null values add no condition, so a bean with every column null reads the whole
				// table plus any where clause from the caller.
				if (value == null) {
					continue;
				}
				where += delim + "(" + column + "=?)";
				delim = " and "; // primeira vez tem espaco, += acima
				params.add(value);
			}
			// Example: for select * from person where active=1 order by name and a bean whose only
			// non-null column is name, this gives select * from person  where active=1  and
			// (name=?) order by name.
			sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			for (int i = 0; i < params.size(); i++) {
				pstmt.setObject(i + 1, params.get(i));
			}
			debug(sql);
			return pstmt;
		}
		throw new MyException("Could not define SQL for " + beanClass);
	}

	/**
	 * Skips the first initialRow-1 rows on the client, then converts up to maxRows rows; with
	 * initialRow 3 and maxRows 2 it returns rows 3 and 4. The connection is released in finally
	 * even when the query throws.
	 */
	private List<T> getList(int initialRow, int maxRows) throws SQLException, InstantiationException, IllegalAccessException,
			MyException {
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			List<T> result = maxRows == INFINITE ? new ArrayList<T>() : new ArrayList<T>(maxRows);
			PreparedStatement pstmt = getPreparedStatement(conn);
			if (maxRows > 0 && maxRows != INFINITE) {
				// Fetch size is the limit plus two; the skipped leading rows are still fetched
				// from the database.
				pstmt.setFetchSize(maxRows + 2);
			}
			Date d = new Date();
			ResultSet rs = pstmt.executeQuery();
			// The measured time covers executeQuery only, not reading and converting the rows.
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			}
			int count = 0;
			// rs.next() runs before the count check, so once the limit is reached one more row is
			// advanced over but not converted.
			while (rs.next() && count < maxRows) {
				if (initialRow > 1) {
					initialRow--;
					continue;
				}
				T bean = rsToBean(rs);
				result.add(bean);
				count++;
			}
			pstmt.close();
			pstmt = null;
			return result;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Builds a new T through its no-argument constructor and copies each column under its label,
	 * or under its name when the label is empty, converting date types to java.util.Date; values
	 * go in through setNoUpdate, and the bean is marked as existing in the database.
	 */
	private T rsToBean(ResultSet rs) throws InstantiationException, IllegalAccessException, SQLException {
		T bean = beanClass.newInstance();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i);
			if (column == null || "".equals(column)) {
				column = meta.getColumnName(i);
			}
			Object value = rs.getObject(i);
			if (value instanceof LocalDateTime) { // o mysql-connector-j 8 devolve DATETIME assim
				value = rs.getTimestamp(i);
			}
			// Date columns become java.util.Date; when the driver's text for the column differs
			// from the converted value's toString, the value is re-parsed from that text as
			// year-month-day, and a failed parse keeps the converted value.
			if (value instanceof java.sql.Date) {
				java.sql.Date d = (java.sql.Date) value;
				value = new Date(d.getTime());
				String s = rs.getString(i);
				if (!s.equals(value.toString())) {
					try {
						value = Datetime.toDate_YYYY_MM_DD(s);
					} catch (Exception e) {
						System.out.println(s);
						e.printStackTrace();
					}
				}
			} else if (value instanceof Timestamp) {
				Timestamp t = (Timestamp) value;
				value = new Date(t.getTime());
			}
			// Only columns still null on the fresh bean are filled, so values the constructor set
			// are kept and, when two result columns share a label, the first one wins.
			if (bean.get(column) == null) {
				bean.setNoUpdate(column, value);
			}
		}
		bean.setExistsInDB(true);
		return bean;
	}

	/**
	 * The value is made into text before parsing, so a null result reaches strToInt as the text
	 * null.
	 */
	public int getIntValue(String sql) throws SQLException {
		return Str.strToInt("" + getValue(sql));
	}

	public double getDoubleValue(String sql) throws SQLException {
		return Str.strToDouble("" + getValue(sql));
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows; extra columns or
	 * extra rows are only reported on standard error.
	 */
	public Object getValue(String sql) throws SQLException {
		Connection conn = null;
		this.sql = sql;
		try {
			conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			Date d = new Date();
			ResultSet rs = pstmt.executeQuery();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			}
			if (!rs.next()) {
				return null;
			}
			ResultSetMetaData meta = rs.getMetaData();
			if (meta.getColumnCount() != 1) {
				System.err.println("Returning columns greater than 1" + " [" + sql + "]");
			}
			Object result = rs.getObject(1);
			if (rs.next()) {
				System.err.println("Not unique Record" + " [" + sql + "]");
			}
			pstmt.close();
			pstmt = null;
			return result;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Reports a SQLException or MyException from insert as false instead of throwing; other
	 * exceptions still propagate.
	 */
	public boolean insertNoException(T bean) {
		try {
			insert(bean);
			return true;
		} catch (SQLException | MyException e) {
			return false;
		}
	}

	public void insert(T bean) throws SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		Connection conn = null;
		String[] columnsToSave = null;
		if (beanClass.isAnnotationPresent(AllColumns.class)) {
			columnsToSave = beanClass.getAnnotation(AllColumns.class).columns();
		}
		try {
			String table = getTablename();
			if (bean.getClass().isAnnotationPresent(PK.class)) {
				String[] columns = bean.getClass().getAnnotation(PK.class).columns();
				if (columns.length > 0) {
					// A missing last key column is generated as one more than its current maximum
					// among rows sharing the other key columns, which are written inline as
					// integers; with @PK columns {company, id} and company 5 the query is select
					// 1+ifnull(max(id),0) as idx from T where (company=5).
					String pk = columns[columns.length - 1];
					if (bean.get(pk) == null) {
						String sql = "select 1+ifnull(max(" + pk + "),0) as " + pk + "x from " + table;
						String delim = " where ";
						for (int i = (columns.length - 2); i >= 0; i--) {
							sql += delim + "(" + columns[i] + "=" + bean.getInt(columns[i]) + ")";
							delim = " and "; // primeira vez tem espaco
						}
						Object pkValue = new SQL<T>(conn).getValue(sql);
						bean.set(pk, pkValue);
					}
				}
			}
			sql = "insert into " + table;
			String columns = "";
			String values = "";
			String delim = "";
			String dbColumns = null;
			if (beanClass.isAnnotationPresent(AllColumns.class)) {
			}
			List<Object> params = new ArrayList<Object>();
			Iterator<String> it = bean.getColunns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				if (dbColumns != null && !dbColumns.toLowerCase().contains(column.toLowerCase())) {
					continue;
				}
				if (column.startsWith("_")) {
					continue;
				}
				Object value = bean.get(column);
				if (value == null) {
					continue;
				}
				if (columnsToSave != null) {
					boolean flag = false;
					for (int cc = 0; cc < columnsToSave.length; cc++) {
						if (column.equalsIgnoreCase(columnsToSave[cc])) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						continue;
					}
				}
				columns += delim + column;
				// A value that is the very string object now(), compared by reference, goes into
				// the statement as a function call instead of being bound.
				if (value == "now()") {
					values += delim + value;
				} else {
					values += delim + "?";
					params.add(value);
				}
				delim = ",";
			}
			// Column names and placeholders stay aligned because both grow in the same iteration
			// with the same delimiter.
			sql += " (" + columns + ") values (" + values + ")";
			conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			for (int i = 0; i < params.size(); i++) {
				pstmt.setObject(i + 1, params.get(i));
			}
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
			pstmt = null;
		} finally {
			DB.closeThreadConnection();
		}
	}

	public void delete(T bean) throws SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			String table = getTablename();
			if (!bean.getClass().isAnnotationPresent(PK.class)) {
				throw new MyException("Anotation @PK not present");
			}
			String[] columns = bean.getClass().getAnnotation(PK.class).columns();
			if (columns.length == 0) {
				throw new MyException("Anotation @PK with no column");
			}
			sql = "delete from " + table;
			String delim = " where ";
			for (int i = 0; i < columns.length; i++) {
				if (bean.get(columns[i]) == null) {
					throw new MyException("Column " + columns[i] + " from PK cannot be null");
				}
				sql += delim + "(" + columns[i] + "=" + bean.getInt(columns[i]) + ")";
				delim = " and "; // primeira vez tem espaco
			}
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
			pstmt = null;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs all statements in one transaction through DB; a SQLException rolls it back and is
	 * rethrown.
	 */
	public void exec(String[] s) throws SQLException, MyException {
		beanClass = null;
		bean = null;
		this.sql = null;
		this.pk = null;
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			DB.startTransaction();
			for (String sql : s) {
				PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
				pstmt.executeUpdate();
				pstmt.close();
			}
			DB.commitTransactionIfStartedInThisMethod();
		} catch (SQLException e) {
			DB.rollbackTransaction();
			throw e;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs one statement and commits it unless auto-commit is on.
	 */
	public void exec(String sql) throws SQLException, MyException {
		beanClass = null;
		bean = null;
		this.sql = sql;
		this.pk = null;
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			pstmt.close();
			pstmt = null;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Logs at the all-detail level through Config.
	 */
	private static void debug(Object obj) {
		Config.debug(SQL.class, Config.DEBUG_ALL, obj);
	}

	@SuppressWarnings("unused")
	private static void debug(int level, Object obj) {
		Config.debug(SQL.class, level, obj);
	}

	/**
	 * Reads the SQL into plain Bean objects and returns one column of the first row, or null when
	 * no rows come back.
	 */
	public static Object get(String sql, String column) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		SQL<Bean> sqlObject = new SQL<>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0) {
			return null;
		}
		return l.get(0).get(column);
	}

	/**
	 * Same read as get, but returns the whole first bean.
	 */
	public static Bean getBean(String sql) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		SQL<Bean> sqlObject = new SQL<>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0) {
			return null;
		}
		return l.get(0);
	}

	/**
	 * Writes only the columns marked as updated; a bean with no changes causes no database access.
	 */
	public void update(T bean) throws SQLException, MyException {
		update(bean, null);
	}

	private void update(T bean, String[] columnsToSave) throws SQLException, MyException {
		beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		if (!bean.isUpdated()) {
			String s = bean.toString();
			if (s.length() > 100) {
				s = s.substring(0, 100) + "...]";
			}
			return;
		}
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			String table = getTablename();
			String where = "";
			String delim = " ";
			String pks = "";
			List<Object> pkValues = new ArrayList<Object>();
			if (!bean.getClass().isAnnotationPresent(PK.class)) {
				throw new MyException(
						"import telnovo.beans.PK;\n\nAnotation @PK(columns = {\"<column0>,...,<columnN>\"})\n\n is not present on class");
			}
			// Each @PK column must be non-null and becomes pk=? in the where clause; pks records
			// the names as |name| tokens, for example |id||code|, so the set loop skips key
			// columns by exact, case-insensitive match.
			String[] pkColumns = bean.getClass().getAnnotation(PK.class).columns();
			if (pkColumns.length > 0) {
				for (int i = 0; i < pkColumns.length; i++) {
					String pk = pkColumns[i];
					if (bean.get(pk) == null) {
						throw new MyException("Primary Key [" + pk + "] = 'null'");
					}
					where += delim + pk + "=?";
					pkValues.add(bean.get(pk));
					delim = " and "; // primeira vez tem espaco
					pks += "|" + pk + "|";
				}
			}
			sql = "update " + table;
			String columns = "";
			delim = "";
			String dbColumns = null;
			// @AllColumns replaces any columnsToSave argument as the list of writable columns.
			if (beanClass.isAnnotationPresent(AllColumns.class)) {
				columnsToSave = beanClass.getAnnotation(AllColumns.class).columns();
			}
			List<Object> params = new ArrayList<Object>();
			Iterator<String> it = bean.getUpdatedColunns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				if ((dbColumns != null && !dbColumns.toLowerCase().contains(column.toLowerCase()))
						|| pks.toLowerCase().contains("|" + column.toLowerCase() + "|")) {
					continue;
				}
				if (column.startsWith("_")) {
					continue;
				}
				Object value = bean.get(column);
				if (columnsToSave != null) {
					boolean flag = false;
					for (int cc = 0; cc < columnsToSave.length; cc++) {
						if (column.equalsIgnoreCase(columnsToSave[cc])) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						continue;
					}
				}
				if (value == "now()") {
					columns += delim + column + "=" + value;
				} else if (value == null) {
					columns += delim + column + "=" + "null";
				} else {
					columns += delim + column + "=" + "?";
					params.add(value);
				}
				delim = ",";
			}
			sql += " set " + columns + " where " + where;
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
			for (int i = 0; i < params.size(); i++) {
				pstmt.setObject(i + 1, params.get(i));
			}
			// key values follow the set values in the where clause
			for (int i = 0; i < pkValues.size(); i++) {
				pstmt.setObject(params.size() + i + 1, pkValues.get(i));
			}
			String s = params.toString();
			if (s.length() > 100) {
				s = s.substring(0, 100) + "...]";
			}
			LOGGER.debugWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), sql + " " + s);
			Date d = new Date();
			pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), "Too slow query: " + sec + "s\n" + sql);
				SqlDB.slowQuery(sec);
			}
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			// Update flags are cleared only after the statement and any needed commit succeed, so
			// after a failure the same columns are still marked.
			bean.clearUpdated();
			pstmt.close();
			pstmt = null;
		} finally {
			DB.closeThreadConnection();
		}
	}

	/**
	 * Now function accepted by the database, cached in a static field after the first detection
	 * and shared by all instances.
	 */
	private static String NOW_FUNCTION = null;

	/**
	 * Tries GETDATE() and falls back to NOW() when the probe query throws.
	 */
	public String getNowString() throws Exception {
		if (NOW_FUNCTION != null) {
			return NOW_FUNCTION;
		}
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			NOW_FUNCTION = "GETDATE()";
			try {
				sql = "select " + NOW_FUNCTION;
				PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
				pstmt.executeQuery();
			} catch (Exception e) {
				NOW_FUNCTION = "NOW()";
				sql = "select " + NOW_FUNCTION;
				PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
				pstmt.executeQuery();
			}
		} finally {
			DB.closeThreadConnection();
		}
		return NOW_FUNCTION;
	}

	/**
	 * Detected date function name, cached under the single key x.
	 */
	private static HashMap<String, String> DATE_FUNCTION = new HashMap<>();

	/**
	 * Probes CONVERT, STR_TO_DATE and FORMAT in that order with a sample query and keeps the first
	 * that runs; when all three fail it settles on ODBC, which means a plain quoted literal.
	 */
	public String getDateFunction() throws Exception {
		String f = DATE_FUNCTION.get("x");
		if (f != null) {
			return f;
		}
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			try {
				sql = "SELECT CONVERT(DATETIME, '2014-02-20', 20) AS X";
				PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
				pstmt.executeQuery();
				f = "CONVERT";
			} catch (Exception e) {
				try {
					sql = "SELECT STR_TO_DATE('2014-02-20', '%Y-%m-%d') AS X";
					PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
					pstmt.executeQuery();
					f = "STR_TO_DATE";
				} catch (Exception e1) {
					try {
						sql = "SELECT FORMAT('2014-02-20', 'yyyy-mm-dd') AS X";
						PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql));
						pstmt.executeQuery();
						f = "FORMAT";
					} catch (Exception e12) {
						f = "ODBC";
					}
				}
			}
		} finally {
			DB.closeThreadConnection();
		}
		DATE_FUNCTION.put("x", f);
		return f;
	}

	/**
	 * Truncates the date, then writes it as year-month-day text wrapped in the detected function,
	 * for example STR_TO_DATE('<day>', '%Y-%m-%d'); when d is null after truncation the SQL
	 * keyword null is returned.
	 */
	public String getSqlDateExpression(Date d) throws Exception {
		String f = getDateFunction();
		d = Datetime.trunc(d);
		getDateFunction();
		if (d == null) {
			return "null";
		}
		String result = "'" + Datetime.toStr_YYYY_MM_DD(d) + "'";
		if ("STR_TO_DATE".equalsIgnoreCase(f)) {
			result = "STR_TO_DATE('" + Datetime.toStr_YYYY_MM_DD(d) + "', '%Y-%m-%d')";
		} else if ("CONVERT".equalsIgnoreCase(f)) {
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD(d) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD(d) + "', 'yyyy-mm-dd')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			result = "'" + Datetime.toStr_YYYY_MM_DD(d) + "'";
		}
		return result;
	}

	/**
	 * Works like the date version with a timestamp that includes milliseconds; STR_TO_DATE has no
	 * branch here, so that dialect and ODBC both get a plain quoted literal, and FORMAT drops the
	 * milliseconds.
	 */
	public String getSqlDatetimeExpression(Date d) throws Exception {
		String f = getDateFunction();
		getDateFunction();
		if (d == null) {
			return "null";
		}
		String result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		if ("CONVERT".equalsIgnoreCase(f)) {
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d) + "', 'yyyy-mm-dd hh:nn:ss')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		}
		return result;
	}
}
