/*
 * HTTP tests of RestServlet through the example server, without a replica. A handler on the
 * telnovo.web logger records each message with the name of the thread that logged it, so tests can
 * check LogIt lines, deprecation warnings and the per-request thread name. The item table is
 * emptied before each test. The tests cover how each ItemCmd return type is answered, error text
 * and status, the session requirement, CORS headers and preflight, and the session time zone
 * applied to now().
 */
package telnovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static telnovo.web.ExampleClient.body;
import static telnovo.web.ExampleClient.call;
import static telnovo.web.ExampleClient.get;
import static telnovo.web.ExampleClient.login;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import telnovo.beans.Bean;
import telnovo.db.SQL;

/** RestServlet pelo exemplo, por HTTP */
public class RestServletTest {
	/**
	 * Held in a static field so the logger, and the handler added to it, is not lost to garbage
	 * collection.
	 */
	private static final Logger WEB = Logger.getLogger("telnovo.web");
	/** "nome da thread: mensagem" do que o telnovo.web logou */
	private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Session cookie from the class setup, sent on every call.
	 */
	private static String maria;

	@BeforeClass
	public static void start() throws Exception {
		// publish runs on the server's request threads, which is why LOG is a synchronized list
		// and why the thread name recorded is the server's.
		WEB.addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				LOG.add(Thread.currentThread().getName() + ": " + r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		ExampleClient.start(null);
		maria = login("maria", "acme", "GMT-03:00");
	}

	@Before
	public void clean() throws Exception {
		new SQL<Bean>().exec("delete from item");
	}

	/**
	 * Name and price go into the URL unencoded, so only plain values work.
	 */
	private JSONObject add(String name, String price) throws Exception {
		return new JSONObject(get("example.ItemCmd/add?name=" + name + "&price=" + price, maria)).getJSONObject("item");
	}

	@Test
	public void dispatchAnswersEachResultType() throws Exception {
		int id = add("caneta", "2.5").getInt("id");
		add("lapis", "1");
		assertEquals(2, new JSONObject(get("example.ItemCmd/list", maria)).getJSONArray("list").length());
		assertEquals("caneta", new JSONObject(get("example.ItemCmd/get?id=" + id, maria)).getJSONObject("item").get("name"));
		// No item has id 0, so get answers a null item.
		assertEquals("{\"item\":null}", get("example.ItemCmd/get", maria)); // int ausente: 0
		// price is absent and reaches change as null, so the 2.5 stays.
		JSONObject changed = new JSONObject(get("example.ItemCmd/change?id=" + id + "&name=pena", maria)).getJSONObject("item");
		assertEquals("pena", changed.get("name"));
		assertEquals(2.5, changed.getDouble("price"), 0.001);
		// Two items, priced 2.5 and 1, total 3.5.
		JSONObject total = new JSONObject(get("example.ItemCmd/total", maria));
		assertEquals(2, total.getInt("count"));
		assertEquals(3.5, total.getDouble("total"), 0.001);
		// remove returns null, which is answered as an empty JSON object.
		assertEquals("{}", get("example.ItemCmd/remove?id=" + id, maria));
		assertEquals(1, new JSONObject(get("example.ItemCmd/total", maria)).getInt("count"));
	}

	@Test
	public void errorsAnswerTheirMessageAndStatus() throws Exception {
		// An unknown class, an unknown method, getParams and a class that is not a Cmd all give
		// 400 with their message.
		assertAnswer(400, "Comando desconhecido: example.NadaCmd", "example.NadaCmd/list");
		assertAnswer(400, "Método desconhecido: example.ItemCmd/nada", "example.ItemCmd/nada");
		assertAnswer(400, "Método desconhecido: example.ItemCmd/getParams", "example.ItemCmd/getParams");
		assertAnswer(400, "Não é um Cmd: example.Item", "example.Item/list");
		add("caneta", "1");
		// traduzErro
		assertAnswer(500, "Já existe um item com este nome", "example.ItemCmd/add?name=caneta&price=2");
		// price abc cannot become a double, giving 500; the count of 1 shows neither failing add
		// wrote a row.
		assertAnswer(500, "Argument error when calling: add", "example.ItemCmd/add?name=lapis&price=abc");
		assertEquals(1, new JSONObject(get("example.ItemCmd/total", maria)).getInt("count"));
	}

	private void assertAnswer(int status, String body, String path) throws Exception {
		HttpURLConnection c = call("GET", path, "Cookie", maria);
		assertEquals(body, body(c));
		assertEquals(status, c.getResponseCode());
		// Errors are always plain UTF-8 text.
		assertEquals("text/plain;charset=UTF-8", c.getContentType());
	}

	@Test
	public void accessNeedsASessionUser() throws Exception {
		// Without a session cookie the call is refused; any logged-in user, here a second one,
		// gets the list.
		HttpURLConnection c = call("GET", "example.ItemCmd/list");
		assertEquals("Sem sessão", body(c));
		assertEquals(400, c.getResponseCode());
		assertEquals("{\"list\":[]}", get("example.ItemCmd/list", login("jose", "acme", "GMT-03:00")));
	}

	@Test
	public void corsFromTheAnnotationAndTheCaller() throws Exception {
		// The Referer's scheme, host and port, without the path, become the allowed origin, and
		// the methods come from @Cmd.Cors.
		HttpURLConnection c = call("GET", "example.ItemCmd/list", "Cookie", maria, "Referer", "http://app.example:3000/pagina");
		assertEquals(200, c.getResponseCode());
		assertEquals("http://app.example:3000", c.getHeaderField("Access-Control-Allow-Origin"));
		assertNull(c.getHeaderField("Access-Control-Allow-Credentials")); // origem refletida: sem credenciais
		assertEquals("GET, POST", c.getHeaderField("Access-Control-Allow-Methods"));

		// Without Referer or Origin the origin is *; LoginCmd has no Cors annotation, so it gets
		// no header.
		c = call("GET", "example.ItemCmd/list", "Cookie", maria);
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
		assertNull(c.getHeaderField("Access-Control-Allow-Credentials"));
		assertNull(call("GET", "example.LoginCmd/login").getHeaderField("Access-Control-Allow-Origin"));

		// preflight: responde OK sem chamar o método
		c = call("OPTIONS", "example.ItemCmd/add?name=caneta&price=1", "Cookie", maria, "Origin", "http://app.example");
		assertEquals("OK", body(c));
		assertEquals("http://app.example", c.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals(0, new JSONObject(get("example.ItemCmd/total", maria)).getInt("count"));
	}

	@Test
	public void logItAndDeprecatedLog() throws Exception {
		add("caneta", "2");
		// A LogIt line holds command, method, each parameter in brackets, then => and the result.
		assertTrue(LOG.toString(), hasLog("LogIt example.ItemCmd add name=[caneta] price=[2]  => {\"item\":{"));
		get("example.ItemCmd/items", maria);
		assertTrue(hasLog("Chamada de método deprecado"));
	}

	private boolean hasLog(String part) {
		// Iterating a synchronizedList needs its lock held, or a concurrent publish could break
		// the loop.
		synchronized (LOG) {
			for (String line : LOG) {
				if (line.contains(part))
					return true;
			}
		}
		return false;
	}

	@Test
	public void threadNameAndSessionTimezone() throws Exception {
		// The extra device cookie ends the thread name, which reads method, U_ user, E_ company, a
		// number, then device.
		String json = get("example.ItemCmd/add?name=caneta&price=1", maria + "; device=tablet7");
		assertTrue(LOG.toString(), LOG.toString().matches("(?s).*add-U_maria-E_acme-\\d+-tablet7: LogIt .*"));

		// o now() da gravação no fuso da sessão (GMT-03:00)
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
		long created = f.parse(new JSONObject(json).getJSONObject("item").getString("created")).getTime();
		assertTrue(Math.abs(created - System.currentTimeMillis()) < 60000);
	}
}
