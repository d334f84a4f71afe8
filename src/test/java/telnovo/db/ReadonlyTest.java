/*
 * HTTP tests of the example server started with the test replica. One test writes a row only on
 * the replica: list shows it while replication runs, and once replication stops list no longer
 * shows it, so reads then come from the primary. The other runs a query longer than 2 seconds and
 * expects add, marked to abort when overloaded, to be refused while the readonly list still
 * answers.
 */
package telnovo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telnovo.web.ExampleClient.get;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import telnovo.beans.Bean;
import telnovo.web.ExampleClient;

/** Rota readonly e sobrecarga, pelo exemplo com a réplica dos testes */
public class ReadonlyTest {
	private static String maria;

	@BeforeClass
	public static void start() throws Exception {
		ExampleClient.start(DBTest.REPLICA);
		maria = ExampleClient.login("maria", "acme", "GMT-03:00");
		new SQL<Bean>().exec("delete from item");
	}

	/** direto na réplica; false se falhou */
	private static boolean replica(String sql) {
		try (Connection c = DriverManager.getConnection(DBTest.REPLICA, "root", "")) {
			c.createStatement().execute(sql);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** espera até 15s */
	private static boolean waitUntil(Callable<Boolean> c) throws Exception {
		// 30 tries, 500 ms apart.
		for (int i = 0; i < 30; i++) {
			if (c.call())
				return true;
			Thread.sleep(500);
		}
		return false;
	}

	private static Callable<Boolean> listShowsReplicaRow(boolean shows) {
		return () -> get("example.ItemCmd/list", maria).contains("so na replica") == shows;
	}

	@Test
	public void readonlyCommandsReadTheReplicaWhileItIsCurrent() throws Exception {
		// uma chave que o primário não alcança
		assertTrue(waitUntil(() -> replica("insert into item (id, name) values (900000, 'so na replica')")));
		try {
			assertTrue(waitUntil(listShowsReplicaRow(true)));
			assertTrue(replica("stop slave"));
			try {
				assertTrue(waitUntil(listShowsReplicaRow(false)));
			} finally {
				replica("start slave");
			}
		} finally {
			replica("delete from item where id = 900000");
		}
	}

	@Test
	public void slowQueryOverloadsTheActionsThatAbort() throws Exception {
		// 2.5 seconds passes the 2-second slow-query mark.
		new SQL<Bean>().getValue("select sleep(2.5)");
		assertEquals("OVERLOADED... Please wait few minutes and try again:", get("example.ItemCmd/add?name=x&price=1", maria));
		// The empty list shows the refused add wrote nothing.
		assertEquals("{\"list\":[]}", get("example.ItemCmd/list", maria));
	}
}
