/*
 * Servlet for the example application: at startup it points DB at the jdbc/example JNDI pool, and
 * it turns the database's duplicate-key message into a sentence for the user.
 */
package example;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import telnovo.db.DB;
import telnovo.web.RestServlet;

@WebServlet("/api/*")
public class ExampleServlet extends RestServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		try {
			// A naming failure becomes a ServletException, so the servlet fails to start.
			DB.setJNDI("jdbc/example");
		} catch (NamingException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void init(HttpServletRequest request) {
	}

	/** a chave duplicada vira uma frase para o usuário */
	@Override
	public String traduzErro(String msg) {
		return msg.startsWith("Duplicate entry") ? "Já existe um item com este nome" : msg;
	}

	@Override
	public void freeResourcesOnException() {
	}
}
