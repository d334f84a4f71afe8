package example;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

import telnovo.beans.Bean;
import telnovo.db.DB;
import telnovo.db.SQL;

/**
 * Exemplo: uma aplicação que usa a biblioteca, no Tomcat embutido. O pool jdbc/example (tomcat-jdbc) fica no JNDI
 * e o ExampleServlet responde em /api/*. Configuração por variáveis de ambiente: EXAMPLE_PORT, EXAMPLE_DB_URL,
 * EXAMPLE_DB_USER, EXAMPLE_DB_PASS e, opcional, EXAMPLE_DB_REPLICA_URL: a réplica, que vira jdbc/examplero.
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(setting("EXAMPLE_PORT", "8080")), setting("EXAMPLE_DB_URL", "jdbc:mysql://127.0.0.1:3306/test"),
				setting("EXAMPLE_DB_USER", "root"), setting("EXAMPLE_DB_PASS", ""), System.getenv("EXAMPLE_DB_REPLICA_URL"))
				.getServer().await();
	}

	private static String setting(String name, String value) {
		// An unset variable falls back to the default, but an empty one is kept as empty.
		return System.getenv(name) != null ? System.getenv(name) : value;
	}

	/** porta 0: uma porta livre qualquer; replicaUrl pode ser null */
	public static Tomcat start(int port, String url, String user, String pass, String replicaUrl) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Temporary base dir, so separate runs do not share work files.
		tomcat.setBaseDir(Files.createTempDirectory("example").toString());
		tomcat.setPort(port);
		// Creates the default HTTP connector; without it Tomcat opens no port.
		tomcat.getConnector();
		// Must come before addContext so the jdbc resources below are bound in JNDI.
		tomcat.enableNaming();
		Context ctx = tomcat.addContext("", null);
		ctx.getNamingResources().addResource(dataSource("jdbc/example", url, user, pass));
		if (replicaUrl != null)
			ctx.getNamingResources().addResource(dataSource("jdbc/examplero", replicaUrl, user, pass));
		Wrapper servlet = Tomcat.addServlet(ctx, "api", new ExampleServlet());
		// Load on startup so init points DB at jdbc/example before the table is created below.
		servlet.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/api/*", "api");
		tomcat.start();
		// Runs after start because it needs the data source that the servlet's init registered.
		new SQL<Bean>().exec("create table if not exists item (id int primary key, name varchar(40) unique,"
				+ " price decimal(10,2), created datetime)");
		return tomcat;
	}

	private static ContextResource dataSource(String name, String url, String user, String pass) {
		ContextResource r = new ContextResource();
		r.setName(name);
		r.setType("javax.sql.DataSource");
		r.setProperty("factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");
		r.setProperty("driverClassName", DB.MYSQL_DRIVER);
		r.setProperty("url", url);
		r.setProperty("username", user);
		r.setProperty("password", pass);
		return r;
	}
}
