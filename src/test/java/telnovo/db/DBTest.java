/*
 * Integration tests of DB and SQL against the MySQL primary. Class setup points DB's default
 * connection there and recreates the pessoa and parcela tables; before each test pessoa holds the
 * same four rows and parcela is empty. The nested beans show how the annotations steer SQL: @PK
 * keys lookups, updates and deletes, @WhereColumns limits the example filter, @AllColumns limits
 * the written columns, and a two-column key makes insert number id within grupo. The tests cover
 * per-thread connections, transactions, the comment addThread puts in SQL, reads, scalar values,
 * writes, batch rollback and date expressions.
 */
package telnovo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import telnovo.beans.AllColumns;
import telnovo.beans.Bean;
import telnovo.beans.PK;
import telnovo.beans.Table;
import telnovo.beans.WhereColumns;
import telnovo.util.Datetime;

/** DB e SQL no primário dos testes (src/test/start-db.sh) */
public class DBTest {
	/**
	 * The URL comes from the environment variable when it is set; REPLICA is used by ReadonlyTest.
	 */
	public static final String PRIMARY = setting("TEST_DB_URL", "jdbc:mysql://127.0.0.1:3307/test");
	public static final String REPLICA = setting("TEST_DB_REPLICA_URL", "jdbc:mysql://127.0.0.1:3308/test");

	@Table(name = "pessoa")
	@PK(columns = { "id" })
	public static class Pessoa extends Bean {
	}

	@Table(name = "pessoa")
	@WhereColumns("nome")
	public static class PessoaPorNome extends Bean {
	}

	/**
	 * Writes through this bean touch only id and nome, even when other columns are set.
	 */
	@Table(name = "pessoa")
	@PK(columns = { "id" })
	@AllColumns(columns = { "id", "nome" })
	public static class PessoaSoNome extends Bean {
	}

	/**
	 * Two-column key: inserting with only grupo set gives id the next number within that grupo.
	 */
	@Table(name = "parcela")
	@PK(columns = { "grupo", "id" })
	public static class Parcela extends Bean {
	}

	private final SQL<Bean> sql = new SQL<>();

	public static String setting(String name, String value) {
		return System.getenv(name) != null ? System.getenv(name) : value;
	}

	@BeforeClass
	public static void createTables() throws Exception {
		// Must run before any SQL call here, since SQL uses DB's default connection; select 1 is
		// passed as the validation query.
		DB.setDefault(DB.MYSQL_DRIVER, PRIMARY, "root", "", "select 1");
		SQL<Bean> sql = new SQL<>();
		sql.exec("drop table if exists pessoa");
		sql.exec("create table pessoa (id int primary key, nome varchar(40), idade int)");
		sql.exec("drop table if exists parcela");
		sql.exec("create table parcela (grupo int, id int, valor int, primary key (grupo, id))");
	}

	@Before
	public void rows() throws Exception {
		// Ages 30, 30, 40 and 30 drive later counts: three rows with idade 30 and an average of
		// 32.5.
		sql.exec(new String[] { "delete from pessoa", "delete from parcela",
				"insert into pessoa values (1, 'Ana', 30), (2, 'Bia', 30), (3, 'Caio', 40), (4, 'Duda', 30)" });
	}

	/**
	 * The where text is pasted into the SQL, so callers pass only literal conditions written in
	 * the tests.
	 */
	private int count(String where) throws SQLException {
		return sql.getIntValue("select count(*) from pessoa where " + where);
	}

	@Test
	public void connectionsAndThreadTimezone() throws Exception {
		// A plain connection is closed by closeConnection, unlike the thread connection below.
		Connection c = DB.getConnection();
		assertTrue(c.isValid(1));
		DB.closeConnection(c);
		assertTrue(c.isClosed());

		// The thread connection is the same object until closeThreadConnection, after which a new
		// one is opened.
		Connection t = DB.getThreadConnection();
		assertSame(t, DB.getThreadConnection());
		DB.closeThreadConnection();
		assertNotSame(t, DB.getThreadConnection());
		DB.closeThreadConnection();

		// muitas threads ao mesmo tempo: nenhuma entrada se perde nos mapas das threads
		Thread[] threads = new Thread[32];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 1000; j++) {
					try {
						DB.getThreadConnection();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					DB.closeThreadConnection();
				}
			});
			threads[i].start();
		}
		for (Thread th : threads)
			th.join();
		// Zero left means every get and close pair removed its thread's entry even under
		// contention.
		assertEquals(0, DB.getThreadCount());

		// The thread zone GMT-03:00 shows up as the session time_zone -03:00 of the connection SQL
		// uses; the finally clears it so later tests on this thread keep the default.
		Datetime.setThreadTimezone(TimeZone.getTimeZone("GMT-03:00"));
		try {
			assertEquals("-03:00", sql.getValue("select @@session.time_zone"));
		} finally {
			Datetime.setThreadTimezone(null);
		}
	}

	@Test
	public void transactionCommitsOnlyInTheMethodThatStartedIt() throws Exception {
		// A commit from a method other than the starter does nothing, and the connection stays
		// open while the transaction is live; the rollback then leaves no row 10.
		DB.startTransaction();
		DB.getThreadConnection().createStatement().executeUpdate("insert into pessoa (id) values (10)");
		commitInAnotherMethod();
		assertTrue(DB.hasTransaction());
		DB.closeThreadConnectionIfNoTransaction();
		DB.rollbackTransaction();
		assertFalse(DB.hasTransaction());
		DB.closeThreadConnectionIfNoTransaction();
		assertEquals(0, count("id = 10"));

		// Here the commit runs in the method that started the transaction, so row 10 is kept.
		DB.startTransaction();
		DB.getThreadConnection().createStatement().executeUpdate("insert into pessoa (id) values (10)");
		DB.commitTransactionIfStartedInThisMethod();
		assertFalse(DB.hasTransaction());

		// commitTransactionAnyway commits even from another method, so both rows 10 and 11 remain.
		DB.startTransaction();
		DB.getThreadConnection().createStatement().executeUpdate("insert into pessoa (id) values (11)");
		commitAnywayInAnotherMethod();
		assertFalse(DB.hasTransaction());
		DB.closeThreadConnection();
		assertEquals(2, count("id in (10, 11)"));
	}

	private void commitInAnotherMethod() throws SQLException {
		DB.commitTransactionIfStartedInThisMethod();
	}

	private void commitAnywayInAnotherMethod() throws SQLException {
		DB.commitTransactionAnyway();
	}

	@Test
	public void addThreadNamesHostThreadAndTimezone() throws Exception {
		Thread.currentThread().setName("teste-addThread");
		Datetime.setThreadTimezone(TimeZone.getTimeZone("GMT-03:00"));
		try {
			// addThread puts a comment after the first word of the SQL, with host, thread name, a
			// bracketed part, tz and tzSavings; the query still runs.
			String s = DB.addThread(" select 1");
			assertTrue(s, s.startsWith("select /*xxx " + DB._host() + " teste-addThread ["));
			assertTrue(s, s.endsWith("tz=GMT-03:00 tzSavings=0 xxx*/ 1"));
			assertEquals(1, sql.getIntValue("select 1"));
		} finally {
			Datetime.setThreadTimezone(null);
		}
	}

	@Test
	public void readBeans() throws Exception {
		SQL<Pessoa> p = new SQL<>();
		// Four rows in all, three with idade 30; the two numbers make Bia, second by id, the first
		// row returned; the Object[] holds the key value 3, and getUniqueBean takes key 4.
		assertEquals(4, p.getList(Pessoa.class).size());
		assertEquals(3, p.getList(Pessoa.class, "select * from pessoa where idade = 30").size());
		assertEquals("Bia", p.getList(Pessoa.class, "select * from pessoa order by id", 2, 1).get(0).get("nome"));
		assertEquals("Caio", p.getList(Pessoa.class, new Object[] { 3 }).get(0).get("nome"));
		assertEquals("Duda", p.getUniqueBean(Pessoa.class, 4).get("nome"));

		Pessoa exemplo = new Pessoa();
		exemplo.set("nome", "Ana");
		// The example bean's set column nome becomes the filter, matching Ana's row.
		assertEquals(30, p.getUniqueBean(exemplo).getInt("idade"));
		assertEquals("Ana", SQL.get("select nome from pessoa where id = 1", "nome"));
		assertEquals(40, SQL.getBean("select * from pessoa where id = 3").getInt("idade"));

		// @WhereColumns: só nome entra no where
		PessoaPorNome porNome = new PessoaPorNome();
		porNome.set("nome", "Bia");
		porNome.set("idade", 99);
		// idade 99 would match no row, so one result proves idade was left out of the where.
		assertEquals(1, new SQL<PessoaPorNome>().getList(porNome).size());
	}

	@Test
	public void exampleBeanJoinsTheWhereGroupByAndOrderByOfTheSql() throws Exception {
		Pessoa exemplo = new Pessoa();
		exemplo.set("idade", 30);
		// The example's idade = 30 joins id > 1, leaving ids 2 and 4, listed in descending order.
		List<Pessoa> l = new SQL<Pessoa>().getList(exemplo, "select * from pessoa where id > 1 order by id desc");
		assertEquals(2, l.size());
		assertEquals("Duda", l.get(0).get("nome"));
		assertEquals("Bia", l.get(1).get("nome"));

		// where, group by e order by: o filtro entra no where
		l = new SQL<Pessoa>().getList(exemplo, "select idade, count(*) as id from pessoa where id > 1 group by idade order by idade");
		assertEquals(1, l.size());
		assertEquals(2, l.get(0).getInt("id"));
	}

	@Test
	public void scalarValues() throws Exception {
		assertEquals("Caio", sql.getValue("select nome from pessoa where idade = 40"));
		assertEquals(4, sql.getIntValue("select count(*) from pessoa"));
		assertEquals(32.5, sql.getDoubleValue("select avg(idade) from pessoa"), 0.001);
		// No matching row gives 0, not an error.
		assertEquals(0, sql.getIntValue("select idade from pessoa where id = 99"));
	}

	@Test
	public void writeBeans() throws Exception {
		SQL<Pessoa> s = new SQL<>();
		Pessoa eva = new Pessoa();
		eva.set("nome", "Eva");
		s.insert(eva);
		// The next key after rows 1 to 4 is 5; inserting the same bean again fails, and
		// insertNoException reports it as false.
		assertEquals(5, eva.getInt("id"));
		assertFalse(s.insertNoException(eva));

		// só as colunas alteradas vão ao banco
		Pessoa lida = s.getUniqueBean(Pessoa.class, 5);
		// Another writer changes nome after the read; since update writes only idade, 'Eva Maria'
		// survives.
		sql.exec("update pessoa set nome = 'Eva Maria' where id = 5");
		lida.set("idade", 22);
		s.update(lida);
		assertEquals(1, count("id = 5 and nome = 'Eva Maria' and idade = 22"));

		// @AllColumns limita as colunas gravadas
		PessoaSoNome soNome = new PessoaSoNome();
		// setNoUpdate gives the key without marking id as changed; idade 50 is dropped by
		// @AllColumns, so idade stays 22 while nome goes back to Eva.
		soNome.setNoUpdate("id", 5);
		soNome.set("nome", "Eva");
		soNome.set("idade", 50);
		new SQL<PessoaSoNome>().update(soNome);
		assertEquals(1, count("id = 5 and nome = 'Eva' and idade = 22"));

		s.delete(lida);
		assertEquals(0, count("id = 5"));
	}

	@Test
	public void insertNextKeyWithinTheOtherKeyColumns() throws Exception {
		SQL<Parcela> s = new SQL<>();
		// Expected ids: 1 and 2 in grupo 1, then 1 again in grupo 2.
		int[] grupos = { 1, 1, 2 };
		int[] esperados = { 1, 2, 1 };
		for (int i = 0; i < grupos.length; i++) {
			Parcela p = new Parcela();
			p.set("grupo", grupos[i]);
			s.insert(p);
			assertEquals(esperados[i], p.getInt("id"));
		}
	}

	@Test
	public void execArrayLeavesNothingWhenOneFails() throws Exception {
		try {
			// The second insert repeats key 50; the exception carries the duplicate-key message
			// and neither row stays.
			sql.exec(new String[] { "insert into pessoa (id) values (50)", "insert into pessoa (id) values (50)" });
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("Duplicate"));
		}
		assertEquals(0, count("id = 50"));
		sql.exec("insert into pessoa (id) values (50)");
		assertEquals(1, count("id = 50"));
	}

	@Test
	public void dialect() throws Exception {
		// MySQL dialect: the date expression keeps only the day, the datetime literal keeps
		// milliseconds, and null gives the text null.
		assertEquals("NOW()", sql.getNowString());
		assertEquals("STR_TO_DATE", sql.getDateFunction());
		// The deprecated constructor counts years from 1900 and months from 0, so this is
		// 2024-03-05 14:30:15.
		Date d = new Date(124, 2, 5, 14, 30, 15);
		assertEquals("STR_TO_DATE('2024-03-05', '%Y-%m-%d')", sql.getSqlDateExpression(d));
		assertEquals("null", sql.getSqlDateExpression(null));
		assertEquals("'2024-03-05 14:30:15.000'", sql.getSqlDatetimeExpression(d));
		assertEquals("2024-03-05", sql.getValue("select " + sql.getSqlDateExpression(d)).toString());
	}
}
