package telnovo.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import example.ExampleServer;
import telnovo.db.DBTest;

/** Sobe o exemplo (src/test/java/example) no primário dos testes e o chama por HTTP */
public class ExampleClient {
	private static String base;

	/** replicaUrl: null ou a réplica dos testes */
	public static void start(String replicaUrl) throws Exception {
		// The JDK reads this once, so it must be set before the first request.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true"); // deixa enviar Origin
		// Port 0 picks a free port; the real one is read back from the connector.
		int port = ExampleServer.start(0, DBTest.PRIMARY, "root", "", replicaUrl).getConnector().getLocalPort();
		base = "http://127.0.0.1:" + port + "/api/";
	}

	/** headers: nome, valor, ... (valor null não vai) */
	public static HttpURLConnection call(String method, String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null)
				c.setRequestProperty(headers[i], headers[i + 1]);
		}
		return c;
	}

	/** o corpo da resposta, no charset que ela declara */
	public static String body(HttpURLConnection c) throws IOException {
		// Status 400 and up arrive on the error stream, where getInputStream would throw.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String type = c.getContentType();
		// Takes everything after charset=, so the charset must be the last parameter.
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
		try (Scanner s = new Scanner(in, charset)) {
			// The \A delimiter reads the whole stream as one token; an empty body gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next().trim() : "";
		}
	}

	public static String get(String path, String cookie) throws IOException {
		return body(call("GET", path, "Cookie", cookie));
	}

	/** o cookie da sessão */
	public static String login(String usr, String emp, String timezone) throws IOException {
		HttpURLConnection c = call("GET", "example.LoginCmd/login?usr=" + usr + "&emp=" + emp + "&timezone=" + timezone);
		if (!"OK".equals(body(c)))
			throw new IOException("login");
		// Keeps only name=value and drops attributes such as Path.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}
}
