/*
 * Hands out JDBC connections from one static pool. The pool is either built from driver settings
 * with dbcp2 or looked up through JNDI, with an optional read-only replica whose lag a background
 * thread polls every 10 seconds. Every connection goes through one path. That path uses the
 * replica only when the calling thread asked for read-only and the lag is zero, sets the session
 * time zone from the thread's zone, and forces autocommit on. Per-thread state lives in four maps
 * keyed by thread id: the bound connection, the method that opened the transaction, when the
 * binding was made, and the read-only flag. The transaction methods all read the connection bound
 * by getThreadConnection, so a commit or rollback acts only on that binding, and
 * closeThreadConnection clears it.
 */
package telnovo.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import telnovo.db2.Entity;
import telnovo.db2.SqlDB;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.SynchronizedCounter;
import telnovo.util.Tools;

public class DB {
	public static final Logger LOGGER = Logger.getLogger();
	/**
	 * Compared with a strict greater-than, so 151 bound thread connections trip isOverloaded but
	 * 150 do not.
	 */
	private static final int OVERLOADED_THREAD_COUNT = 150;
	public static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

	/**
	 * ds is the read-write pool. dsReadonly stays null unless setJNDI finds a matching "ro"
	 * resource, and while it is null the replica logic is skipped entirely.
	 */
	private static DataSource ds, dsReadonly;

	private static String driver, url, user, pass, testQuery;

	/**
	 * Only the first call with a non-null driver takes effect; later calls return without changing
	 * any setting.
	 */
	public synchronized static void setDefault(String driver, String url, String user, String pass, String testQuery) {
		if (DB.driver != null)
			return;
		DB.driver = driver;
		DB.url = url;
		DB.user = user;
		DB.pass = pass;
		DB.testQuery = testQuery;
		// createDatasource returns early if ds was already set, for example by setJNDI.
		createDatasource();
	}

	/**
	 * carrega o pool de conexoes nomeado em java:/comp/env. Se existir um datasource
	 * com o mesmo nome terminado em "ro", ele é usado como readonly.
	 * @param name nome do datasource. Ex.: "jdbc/poolName"
	 * @throws NamingException
	 */
	public static void setJNDI(String name) throws NamingException {
		Context initContext = new InitialContext();
		Context envContext = (Context) initContext.lookup("java:/comp/env");
		// If this lookup throws, the NamingException leaves the method before the replica is
		// tried, and ds keeps its previous value.
		ds = (DataSource) envContext.lookup(name);
		if (ds != null) {
			LOGGER.warn("POOL-className: " + ds.getClass().getName());
			// The pool type is logged because limpaPool can only prune Tomcat pools.
			if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				LOGGER.warn("POOL1: org.apache.tomcat.jdbc.pool.DataSource");
			} else if (ds instanceof org.apache.commons.dbcp2.PoolingDataSource<?>) {
				LOGGER.warn("POOL2: org.apache.commons.dbcp2.PoolingDataSource");
			}
		}
		try {
			// A missing name or a failed cast is caught and only logged, so dsReadonly stays null
			// and the replica monitor is not started.
			dsReadonly = (DataSource) envContext.lookup(name + "ro");
			LOGGER.warn("******* READONLY Datasource [" + name + "ro" + "].");
			Tools.runOnce(readonlyMonitor, null, 1000);
		} catch (Exception e) {
			LOGGER.warn("Datasource [" + name + "ro" + "] does not exist.");
		}
	}

	/**
	 * Replica lag in seconds, written by the monitor thread and read by request threads. Null
	 * means stopped or unknown; only exactly 0 lets a thread use the replica.
	 */
	private static Integer secondsBehind = null;

	/**
	 * Runs on its own thread until it is interrupted or Tools.shutingDown() returns true. Each
	 * pass reads seconds_behind_master from the replica into secondsBehind, then sleeps 10
	 * seconds.
	 */
	private static Tools.MyRunnable readonlyMonitor = new Tools.MyRunnable() {
		@Override
		public void run() {
			Thread.currentThread().setName("ReadonlyMonitor");
			while (true) {
				if (Thread.currentThread().interrupted() || Tools.shutingDown())
					return;
				Connection conn = null;
				try {
					conn = dsReadonly.getConnection();
					Statement stmt = conn.createStatement();
					stmt.execute("show slave status");
					ResultSet rs = stmt.getResultSet();
					rs.next();
					Entity e = new Entity();
					SqlDB.loadEntity(rs, e, true);
					secondsBehind = e.getInteger("seconds_behind_master");
					// A null column value is reported as stopped replication and a positive one as
					// lag; both keep readers on ds.
					if (secondsBehind == null) {
						LOGGER.warn("Replication STOPPED");
					} else if (secondsBehind > 0) {
						LOGGER.warn("Replication LATE " + secondsBehind);
					}
				} catch (Exception e) {
					// Any failure, including an unreachable replica, resets secondsBehind to null,
					// which makes getConnectionFromDatasource fall back to ds.
					LOGGER.warn("Readonly MONITOR");
					e.printStackTrace();
					secondsBehind = null;
				} finally {
					try {
						// conn is still null if getConnection threw; the resulting
						// NullPointerException is swallowed by the empty catch.
						conn.close();
					} catch (Exception e) {
					}
				}
				Tools.sleepSeconds(10);
			}
		}

	};

	/**
	 * Builds the chain DriverManager factory, poolable factory, GenericObjectPool,
	 * PoolingDataSource from the setDefault settings. The factory and the pool refer to each
	 * other, so setPool runs before the data source is created.
	 */
	private static synchronized void createDatasource() {
		if (ds != null)
			return;
		try {
			// A missing driver class is only printed; the failure surfaces later, when a
			// connection is requested.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, user, pass);
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
		ObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(poolableConnectionFactory);
		poolableConnectionFactory.setPool(connectionPool);
		PoolingDataSource<PoolableConnection> dataSource = new PoolingDataSource<>(connectionPool);
		ds = dataSource;
		LOGGER.warn("POOL-className: " + ds.getClass().getName());
		try {
			if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				LOGGER.warn("POOL1: org.apache.tomcat.jdbc.pool.DataSource");
			} else if (ds instanceof org.apache.commons.dbcp2.PoolingDataSource<?>) {
				LOGGER.warn("POOL2: org.apache.commons.dbcp2.PoolingDataSource");
			}
		} catch (Throwable e) {
			LOGGER.warn("POOL3: " + e.getMessage());
		}
	}

	/**
	 * Connections handed out minus those released through closeConnection or
	 * closeThreadConnection.
	 */
	public static SynchronizedCounter count = new SynchronizedCounter();
	/**
	 * Starts at class load, so no pool cleaning can happen during the first five minutes.
	 */
	public static Date ultimaTentativaDeLimpeza = new Date();

	/**
	 * The single acquisition path: fetch, count, maybe clean the pool, set the session time zone,
	 * force autocommit, and mark connectedOnce.
	 */
	private static Connection getConnectionFromPoolAndSetTimezone() throws SQLException {
		try {
			Date d = new Date();
			Connection result = getConnectionFromDatasource();
			if (result != null) {
				count.increment();
			}
			// A wait over 1 second triggers cleaning only if the last attempt is over 300 seconds
			// old. The timestamp is updated first, so a slow acquisition two minutes after a
			// cleaning only logs.
			if (Datetime.untilNowInSecond(d) > 1) {
				LOGGER.warn("Demorou pra pegar conexão:  " + Datetime.untilNowInSecond(d) + "s - numero de threads:"
						+ DB.getThreadCount() + " ultimaLimpeza:" + ultimaTentativaDeLimpeza);
				if (Datetime.secondsUntilNow(ultimaTentativaDeLimpeza) > 5*60) {
					ultimaTentativaDeLimpeza = new Date();
					// The pre-incremented ticket lets limpaPool skip a call that a newer one
					// overtook while it waited for the lock.
					limpaPool(++semaphoroLimpaPool);
				}
			}
			// Without a thread time zone, no SET is issued and the pooled connection keeps
			// whatever session zone it last had.
			TimeZone tz = Datetime.getThreadTimezone();
			if (tz != null) {
				Statement stmt = result.createStatement();
				try {
					String tzID = tz.getID();
					// An ID like "GMT-03:00" becomes the offset "-03:00". Plain "GMT" becomes
					// empty and is replaced by a fixed zone name, with tz switched to the JVM
					// default only for the comment text.
					if (tzID.startsWith("GMT")) {
						tzID = tzID.substring("GMT".length());
					}
					if (tzID.isEmpty()) {
						tzID = "America/Recife";
						tz = TimeZone.getDefault();
					}
					stmt.execute("SET SESSION time_zone = '" + tzID + "' /*xxx 1 [" + _host() + " " + Thread.currentThread().getName() + " [" + new Date() + "] tz=" + tz.getDisplayName() + " tzSavings=" + tz.getDSTSavings() + "] xxx*/");
					stmt.close();
				} catch (Exception e) {
					// If setting the zone fails and it is America/Sao_Paulo, the alias Brazil/East
					// is tried. Any other zone is left unset, and the connection is still
					// returned.
					if (tz.getID().equals("America/Sao_Paulo")) {
						stmt.execute("SET SESSION time_zone = 'Brazil/East' /*xxx 2 [" + _host() + " " + Thread.currentThread().getName() + " [" + new Date() + "] tz=" + tz.getDisplayName() + " tzSavings=" + tz.getDSTSavings() + "] xxx*/");
						stmt.close();
					} else {
						e.printStackTrace();
					}
				}
			}
			// Forcing autocommit on means hasTransaction and the commit methods see no transaction
			// until startTransaction turns it off.
			if (!result.getAutoCommit()) {
				result.setAutoCommit(true);
			}
			connectedOnce = true;
			return result;
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new SQLException("Datasource não iniciado");
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// SQLExceptions pass through unchanged; any other exception is wrapped with the url
			// and the test query.
			throw new SQLException("DB error [" + url + " sql:" + testQuery + "," + e.getMessage() + "]", e);
		}
	}

	/**
	 * The replica is used only when it exists, the lag is exactly 0, and the current thread set
	 * the read-only flag. Otherwise, or if the replica fails, the connection comes from ds.
	 */
	private static Connection getConnectionFromDatasource() throws SQLException {
		if (dsReadonly != null) {
			if (secondsBehind == null) {
				LOGGER.debug("***** Replication stopped *****");
			} else if (secondsBehind > 0) {
				LOGGER.debug("***** Replication late! " + secondsBehind + " seconds behind *****");
			} else {
				long threadId = Thread.currentThread().getId();
				Boolean readonly = threadReadonly.get(threadId);
				if (readonly != null && readonly) {
					try {
						return dsReadonly.getConnection();
					} catch (Exception e) {
						e.printStackTrace();
						// clear() drops the read-only flag of every thread, not only the current
						// one.
						threadReadonly.clear();// por garantia
					}
				}
			}
		}
		// Rebuilds the pool from the setDefault settings after destroyPool or getThreadConnection
		// cleared ds.
		if (ds == null) { // perdeu o ponteiro????
			createDatasource();
		}
		return ds.getConnection();
	}

	/**
	 * Cleaning ticket counter. Example: tickets 3 and 4 are issued and 4 runs first; then 3 finds
	 * 3 < 4 and skips.
	 */
	private static int semaphoroLimpaPool = 0;

	/**
	 * Prunes abandoned and idle connections only for a Tomcat JDBC pool and returns true for any
	 * other pool without acting. If the Tomcat class is absent, the outer catch or the Error catch
	 * logs and returns false.
	 */
	private static synchronized boolean limpaPool(int x) {
		if (x < semaphoroLimpaPool) {
			LOGGER.warn("já limpou pool [" + x + "," + semaphoroLimpaPool + "]: " + ultimaTentativaDeLimpeza);
			return false;
		}
		try {
			if (ds == null) { // perdeu o ponteiro????
				return true;
			}
			try {//se não tiver a biblioteca, nao vai dar erro
				Class.forName("org.apache.tomcat.jdbc.pool.DataSource");
				if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
					LOGGER.warn("limpando pool");
					((org.apache.tomcat.jdbc.pool.DataSource) ds).checkAbandoned();
					((org.apache.tomcat.jdbc.pool.DataSource) ds).checkIdle();
					LOGGER.warn("pool limpo");
				}
				return true;
			} catch (Error e) {
				LOGGER.warn(e.getMessage());
			}
			return false;
		} catch (Exception e) {
			LOGGER.error(e, "Erro limpando pool");
			return false;
		}
	}

	/**
	 * The caller releases this connection with closeConnection, which keeps count balanced; it is
	 * not bound to the thread.
	 */
	public static Connection getConnection() throws SQLException {
		return getConnectionFromPoolAndSetTimezone();
	}

	/**
	 * Entries are removed by closeThreadConnection, and threadTransactions is also cleared by
	 * commit and rollback. threadTransactions holds the "class and method" string of the
	 * startTransaction caller.
	 */
	public static ConcurrentHashMap<Long, Connection> threadConnections = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<Long, String> threadTransactions = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<Long, Date> threadTime = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<Long, Boolean> threadReadonly = new ConcurrentHashMap<>();

	/**
	 * Returns the thread's bound connection, replacing it when absent or closed. A "Pool not open"
	 * failure rebuilds the dbcp2 pool once and retries; other SQLExceptions propagate. A new
	 * binding drops any recorded transaction owner.
	 */
	public static Connection getThreadConnection() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.isClosed()) {
			if (conn != null) {
				if (conn.isClosed()) {// Isso não deveria ocorrer. Alguém fechou a conexao indevidamente
					LOGGER.warn("Conexão estava fechada **********");
				}
			}
			try {
				conn = getConnectionFromPoolAndSetTimezone();
			} catch (SQLException e) {
				if (!e.getMessage().contains("Pool not open")) {
					throw e;
				}
				destroyPool();
				ds = null;
				createDatasource();
				LOGGER.error(e);
				LOGGER.warn("Tentando conectar direto");
				conn = getConnectionFromPoolAndSetTimezone();
			}
			threadConnections.put(threadId, conn);
			threadTime.put(threadId, new Date());
			threadTransactions.remove(threadId);
		}
		return conn;
	}

	/**
	 * The flag only affects connections acquired later; a connection already bound to the thread
	 * keeps its source.
	 */
	public static void setReadonly(boolean readonly) {
		if (dsReadonly == null) {// XXX não tem readonly?
		}
		long threadId = Thread.currentThread().getId();
		if (readonly) {
			threadReadonly.put(threadId, readonly);
		} else {
			threadReadonly.remove(threadId);
		}
	}

	/**
	 * true devolve uma conexão que não seja readWrite <br/>
	 * false devolve readWrite. Default
	 * 
	 */
	public static boolean isReadonly() {
		long threadId = Thread.currentThread().getId();
		Boolean readonly = threadReadonly.get(threadId);
		if (readonly == null) {
			return false;
		}
		return readonly;
	}

	/**
	 * Meant for connections from getConnection. Closing the thread-bound connection here leaves it
	 * in threadConnections, and getThreadConnection later replaces it with a warning.
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			count.decrement();
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unbinds the connection and clears the thread's read-only flag. If a transaction was recorded
	 * and autocommit is off, uncommitted work is rolled back and the closer's stack trace is
	 * logged. Rollback errors are logged, but close still runs.
	 */
	public static void closeThreadConnection() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn != null) {
			count.decrement();
			threadConnections.remove(threadId);
			threadTime.remove(threadId);
			threadReadonly.remove(threadId);
			try {
				try {
					if (threadTransactions.containsKey(threadId)) {
						threadTransactions.remove(threadId);// pois vai fechar a conexão
						if (!conn.getAutoCommit()) {
							LOGGER.warn("FAZENDO ROLLBACK DE CONEXAO FECHADA SEM COMMIT");
							conn.rollback();
							LOGGER.warn(Exceptions.getStackTraceAsString(new Exception()));
						}
					}
				} catch (SQLException e) {
					if (!"Connection has already been closed.".equalsIgnoreCase(e.getMessage())) {
						LOGGER.error(e, "Fechando Conexao 1");
					}
				} catch (Exception e) {
					LOGGER.error(e, "Fechando Conexao 2");
				}

				conn.close();
			} catch (SQLException e) {
				LOGGER.error(e, "Fechando Conexao 3");
			}
		}
	}

	/**
	 * A read-only thread's connection is closed first so the transaction runs on ds. Nested calls
	 * return early, so the outermost caller stays recorded as owner.
	 */
	public static void startTransaction() throws SQLException {
		if (isReadonly()) {
			closeThreadConnection();
			setReadonly(false);
		}
		long threadId = Thread.currentThread().getId();
		String methodname = threadTransactions.get(threadId);
		if (methodname != null) {// já iniciou uma transação
			return;// ok
		}
		String callerMethod = Exceptions.getCallerClassAndMethod();
		Connection conn = getThreadConnection();
		if (conn == null) {
			throw new SQLException("No connection to DB");
		}
		conn.setAutoCommit(false);
		threadTransactions.put(threadId, callerMethod);
	}

	/**
	 * Commits only when the caller matches the recorded owner. Example: A starts, calls B, which
	 * starts (no-op) and commits (logged, ignored), then A's commit succeeds.
	 */
	public static void commitTransactionIfStartedInThisMethod() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.getAutoCommit()) { // jah sabe que estah no autocommit
			return;// ok
		}
		// pegar a classe e o método de onde foi invocado
		String callerMethod = Exceptions.getCallerClassAndMethod();
		String methodname = threadTransactions.get(threadId);
		if (callerMethod.equals(methodname)) {// ok
			conn.commit();
			conn.setAutoCommit(true);// por garantia
			threadTransactions.remove(threadId);
			return;
		}
		LOGGER.debug("commit em outro método", callerMethod, methodname);
	}

	/**
	 * Commits whatever the caller, then restores autocommit and drops the owner record.
	 */
	public static void commitTransactionAnyway() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.getAutoCommit()) { // jah sabe que estah no autocommit
			return;// ok
		}
		conn.commit();
		conn.setAutoCommit(true);// por garantia
		threadTransactions.remove(threadId);
	}

	/**
	 * Keeps the binding while autocommit is off, so an inner method can release without closing
	 * the outer transaction's connection.
	 */
	public static void closeThreadConnectionIfNoTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null || conn.getAutoCommit()) {// não está em transação
				closeThreadConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rolls back whatever the caller. The owner record is removed even when rollback throws.
	 */
	public static void rollbackTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null || conn.getAutoCommit()) { // jah sabe que estah no autocommit
				return;
			}
			conn.rollback();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		threadTransactions.remove(threadId);
	}

	/**
	 * Based on the bound connection's autocommit mode, not on threadTransactions.
	 */
	public static boolean hasTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null) {
				return false;
			}
			return (!conn.getAutoCommit());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static ConcurrentHashMap<Long, Date> getThreadtime() {
		return threadTime;
	}

	/**
	 * Only clears the reference; the next acquisition rebuilds it through createDatasource from
	 * the setDefault settings.
	 */
	public static synchronized void destroyPool() {
		LOGGER.warn("destroyPool----------------------------");
		try {
			if (ds != null) {
				LOGGER.warn("ds: " + ds.getClass().getName());
				ds = null;
			} else {
				LOGGER.warn("DB.ds null----------------------------");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Counts threads holding a bound connection, not JVM threads.
	 */
	public static int getThreadCount() {
		if (threadConnections == null)
			return -1;
		return threadConnections.size();
	}

	/**
	 * Reports overload when more than 150 connections are bound or either SqlDB slow-query check
	 * returns true.
	 */
	public static boolean isOverloaded() {
		if (getThreadCount() > OVERLOADED_THREAD_COUNT) {
			LOGGER.warn("Overloaded Thread:" + getThreadCount());
			return true;
		}
		if (SqlDB.slowQuery10sBefore(60)) {
			LOGGER.warn("Overloaded Slow 10s");
			return true;
		}
		if (SqlDB.slowQuery2sBefore(10)) {
			LOGGER.warn("Overloaded Slow 2s");
			return true;
		}
		return false;
	}

	/**
	 * Set on the first successful acquisition and never reset.
	 */
	private static boolean connectedOnce = false;

	public static boolean isConnectedOnce() {
		return connectedOnce;
	}

	public static boolean isDatasourceCreated() {
		if (ds != null)
			return true;
		return false;
	}

	/**
	 * On lookup failure the exception message is cached instead, so the lookup is not retried.
	 */
	public static String host = null;

	public static String _host() {
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
				LOGGER.debug("host defined:" + host);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				host = e.getMessage();
			}
		}
		return host;
	}

	/**
	 * Builds the SQL comment that addThread inserts; "TZ-NULL" marks a thread without a time zone.
	 */
	public static String _thread() {
		TimeZone tz = Datetime.getThreadTimezone();
		if (tz == null) {
			return " /*xxx " + _host() + " " + Tools.getThreadName() + " [" + new Date() + " TZ-NULL] xxx*/";
		}
		return " /*xxx " + _host() + " " + Tools.getThreadName() + " [" + new Date() + "] tz=" + tz.getDisplayName() + " tzSavings=" + tz.getDSTSavings() + " xxx*/";
	}

	public static String addThread(String sql) {
		// insere uma referencia no sql sobre qual é a thread que executou o comando.
		// Ajuda a resolver travas em LOCK mode.
		sql = sql.trim();
		if (sql.toLowerCase().startsWith("select")) {
			sql = "select" + _thread() + sql.substring("select".length());
		} else if (sql.toLowerCase().startsWith("delete")) {
			sql = "delete" + _thread() + sql.substring("delete".length());
		} else if (sql.toLowerCase().startsWith("update")) {
			sql = "update" + _thread() + sql.substring("update".length());
		} else if (sql.toLowerCase().startsWith("insert")) {
			sql = "insert" + _thread() + sql.substring("insert".length());
		} else if (sql.toLowerCase().startsWith("show ")) {
			sql = "show" + _thread() + sql.substring("show".length());
		} else if (sql.toLowerCase().startsWith("set ")) {
			sql = "set" + _thread() + sql.substring("set".length());
		} else {
			LOGGER.warn("??? xxx", sql, _thread());
		}
		return sql;
	}
}
