/*
 * Base servlet that sends each HTTP request to a Cmd method found by reflection and writes that
 * method's return value to the response. service names the thread, applies the session timezone
 * and device cookie, and calls the subclass init. It then builds the Cmd and passes it to go,
 * which checks database load and access, sets CORS headers, invokes the method and closes the
 * thread's database connection. The result is rendered as JSON, HTML or plain text according to
 * its runtime type. Exceptions become a plain-text body with the exception's status code or 500,
 * and static counters number threads and count running requests.
 */
package telnovo.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.JSONWraper;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.Str;

/**
 * Subclasses supply init, traduzErro and freeResourcesOnException, and may override trataMS, alert
 * and timeZoneSessionAttribute to hook into each request.
 */
public abstract class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * doCORS sends these defaults when the caller gave an origin or referer but the Cors
	 * annotation leaves that header undeclared.
	 */
	public static class HEADER {
		public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
		public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
		public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
		public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";

		public static final String METHODS_DEFAULT = "GET, HEAD, OPTIONS, POST, DELETE, PUT";
		public static final String CREDENTIALS_DEFAULT = "true";
		public static final String HEADERS_DEFAULT = "Access-Control-Allow-Headers, Access-Control-Request-Method, Origin,Accept, X-Requested-With, Content-Type, Pragma, Cache-Control";
	}

	public static class ENCODING {
		public static final String UTF_8 = "UTF-8";
	}

	public static class CONTENT_TYPE {
		public static final String TEXT_PLAIN = "text/plain";
		public static final String APPLICATION_JSON = "application/json";
		public static final String TEXT_CSV = "text/csv";
		public static final String TEXT_HTML = "text/html";

		public static final String IMAGE_PNG = "image/png";
		public static final String IMAGE_JPG = "image/jpg";
		public static final String APPLICATION_JAVASCRIPT = "application/javascript";
		public static final String APPLICATION_PDF = "application/pdf";
	}

	/**
	 * Because it extends ToInterfaceException, service answers it with the exception's own status
	 * code and message rather than a 500.
	 */
	public static class OverloadedException extends ToInterfaceException {
		public OverloadedException(String msg) {
			super(msg);
		}
	}

	private final static Logger LOGGER = Logger.getLogger();
	/**
	 * service uses this when the command returns null, so the body is still the JSON object "{}".
	 */
	public static final Jsonnable EMPTY_JSON = new Jsonnable() {
		@Override
		public String toJson() {return "{}";}

		@Override
		public void printJson(PrintWriter writer) {writer.print(toJson());}
	};

	/** Contador usado como sufixo para identificar a thread */
	public static int threadName = 10;
	/**
	 * Count of requests currently inside service: it goes up when the start is logged and down in
	 * the finally block, so each log line shows the load at that moment.
	 */
	private static int marcaDagua = 0;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Date t0 = new Date();
		// The query string is appended even when absent, so a request without one is logged as
		// "...?null".
		final String url = request.getMethod() + " " + request.getRequestURL() + "?" + request.getQueryString();

		try {
			setThreadName(request);
			setTimezone(request);
			cookieDevice(request, response);

			// Start log fields are running requests / DB.getThreadCount() / DB.count, followed by
			// the client IP and the url.
			LOGGER.inicio(marcaDaguaMais() + "/" + DB.getThreadCount() + "/" + DB.count,
					Cmd.getClientIP(request), url);
			init(request);
			Cmd c = Cmd.getInstance(request, response, getServletPattern());

			// o result pode ser um tipo convertido para JSON, uma String, ou o
			// proprio response quando o metodo ja gravou nele
			Object result = go(c, request, response);

			if (result == null)
				result = EMPTY_JSON;

			// The type checks run in this order, so a value that matches several types takes the
			// first branch. Returning the response itself means the method already wrote the body.
			// Any other type throws a RuntimeException, which the generic handler turns into a
			// 500.
			if (result instanceof JSONWraper) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONWraper) result).toString(2));
			}

			else if (result instanceof JSONObject) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONObject) result).toString(2));
			}

			else if (result instanceof JSONArray) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONArray) result).toString(2));
			}

			else if (result instanceof Jsonnable) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				((Jsonnable) result).printJson(response.getWriter());
			}

			else if (result instanceof RecordList) {
				// RecordList veio, retornar um json para o objeto remoto
				Json j = ((RecordList) result).getJson();
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());
			}

			else if (result instanceof List) {
				// veio um List pronto para o Json, converter para Json
				Json j = new Json();
				// List and Object[] results are sent as a JSON object holding them under the key
				// "list".
				j.set("list", result);
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());
			}

			else if (result instanceof Object[]) {
				// veio um Object[] como dados, converter para Json
				Json j = new Json();
				j.set("list", result);
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());
			}

			// String: html ou texto puro
			else if (result instanceof String) {
				// Only strings containing the literal "<html>" go out as text/html; for example
				// "<p>x</p>" without that tag is sent as text/plain.
				if (((String) result).contains("<html>"))
					response.setContentType(CONTENT_TYPE.TEXT_HTML);
				else
					response.setContentType(CONTENT_TYPE.TEXT_PLAIN);

				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().println(result);
			}
			else if (result != response) {
				// ISSO NAO DEVERIA ACONTECER!!!
				throw new RuntimeException("unknown type returned:" + result.getClass().getName());
			}

		} catch (ToInterfaceException e) {// erro previsto - mostrar a mensagem ao usuario
			// The stack trace goes to stderr only when the request URL contains "localhost". The
			// client gets the exception message with the exception's HTTP code.
			if (request.getRequestURL().toString().contains("localhost")) {
				System.err.println("*** O stacktrace abaixo aparece somente quando http://localhost/");
				e.printStackTrace();
			}
			LOGGER.error(e);
			response.setStatus(e.getHttpErrorCode());
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(e.getMessage());
			// The return still runs the finally block, so timezone reset and the end log happen on
			// every path.
			return;

		} catch (Exception e) {
			LOGGER.error(e, "Erro no CMD");
			// The text from Exceptions.getMessage is sent to the client with status 500, and the
			// alert hook then gets the exception and url.
			String msg = Exceptions.getMessage(e);
			response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());// 500
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(msg);
			alert(e, url);
		} finally {
			// assegura o reset do timezone da thread
			Datetime.setThreadTimezone(null);
			// Elapsed milliseconds since t0 go to trataMS, which does nothing unless a subclass
			// overrides it.
			long ms = Datetime.dateDiffInMiliSeconds(new Date(), t0);
			trataMS(ms, url);
			LOGGER.fim(t0, marcaDaguaMenos() + "/" + DB.getThreadCount() + "/" + DB.count, url);
		}
	}

	/**
	 * Walks every cookie named "device". Each one followed by another "device" cookie is sent back
	 * with max age 0 so the browser drops it. The last one's value is appended to the thread name,
	 * e.g. "getJson-12" becomes "getJson-12-abc" for value "abc"; it runs after setThreadName so
	 * the id comes last.
	 */
	private void cookieDevice(HttpServletRequest request, HttpServletResponse response) {
		String id = "";
		Cookie[] cc = request.getCookies();
		if (cc != null) {
			Cookie cAnterior = null;
			for (Cookie c : cc) {
				if (c.getName().equals("device")) {
					if (cAnterior != null) {
						LOGGER.debug("*** removendo", cAnterior.getName());
						cAnterior.setMaxAge(0);
						response.addCookie(cAnterior);
					}
					id = c.getValue();
					cAnterior = c;
				}
			}
		}

		if (!id.isEmpty())
			Thread.currentThread().setName(Thread.currentThread().getName() + "-" + id);
	}

	public void trataMS(long ms, String url) {}

	public void alert(Exception e, String url) {}

	public static int getMarcaDagua() {return marcaDagua;}

	/**
	 * Synchronized so concurrent requests cannot lose an increment or decrement of the running
	 * count.
	 */
	public static synchronized int marcaDaguaMais() {return ++marcaDagua;}

	public static synchronized int marcaDaguaMenos() {return --marcaDagua;}

	public static int getThreadCounter() {return threadName;}

	/** Incrementa o contador de threads, voltando a 10 depois de 995 */
	public static synchronized int threadCounterMais() {
		// Values stay between 10 and 995: after 995 the next call reaches 996, which resets the
		// counter and returns 10.
		if (++threadName > 995) threadName = 10;
		return threadName;
	}

	private static String SERVLET_PATTERN = null;

	public String getServletPattern() {
		if (SERVLET_PATTERN == null) {
			WebServlet annotation = this.getClass().getAnnotation(WebServlet.class);
			String[] values = annotation.value();
			SERVLET_PATTERN = values[0];
		}

		return SERVLET_PATTERN;
	}

	protected abstract void init(HttpServletRequest request) throws Exception;

	public void setTimezone(HttpServletRequest request) {
		String attribute = timeZoneSessionAttribute();
		setTimezone(request, attribute);
	}

	/**
	 * getSession() without arguments creates a session when none exists. A null or empty attribute
	 * leaves the thread timezone unchanged. Otherwise the ID goes to TimeZone.getTimeZone, which
	 * returns GMT for an ID it does not recognise.
	 */
	public static void setTimezone(HttpServletRequest request, String attribute) {
		HttpSession session = request.getSession();
		if (session != null) {
			String timezone = (String) session.getAttribute(attribute);
			if (timezone != null && !timezone.isEmpty())
				Datetime.setThreadTimezone(TimeZone.getTimeZone(timezone));
		}
	}

	protected String timeZoneSessionAttribute() {return "timezone";}

	/**
	 * Adiciona o contador ao nome da thread, antes do primeiro '-' ou no final
	 */
	public static void setThreadName(String url) {
		// For example, url "abc-x" with counter 11 becomes "abc-11-x", and "abc" becomes "abc-11".
		int i = url.indexOf('-');
		if (i != -1)
			url = url.substring(0, i) + "-" + threadCounterMais() + url.substring(i);
		else
			url += "-" + threadCounterMais();

		Thread.currentThread().setName(url);
	}

	/**
	 * Serve para identificar no LOG a conexão dos usuários e numerar as requisições deles
	 * 
	 * @param url Chamada do Cmd
	 * @param query Parâmetros a serem enviados para o Cmd separador param1&param2...
	 */
	public static void setThreadName(String url, String query) {
		// emp is parsed from the text after "emp=" up to the next '&', e.g. query "a=1&emp=7&b=2"
		// gives 7. It is appended as "-e7" only when above zero.
		int emp = 0;
		if (query != null && query.contains("emp=")) {
			String s = query.substring(query.indexOf("emp=") + "emp=".length());
			if (s.indexOf('&') != -1) s = s.substring(0, s.indexOf('&'));
			emp = Str.strToInt(s);
		}

		// For "Cmd/" and "Facade/" urls the name starts with the path segment after that marker,
		// e.g. "g.nfeCmd/getJson/1" gives "getJson-". Any other url is kept whole with "-" added,
		// and a final name looks like "getJson-12-e7".
		if (url.contains("Cmd/")) {
			String cmd = url.substring(0, url.indexOf("Cmd/") + "Cmd".length()); // g.ocr.nfeAtiva
			String action = url.substring(url.indexOf("Cmd/") + "Cmd/".length()); // getJson&parm=1
			cmd = cmd.substring(cmd.lastIndexOf('.') + 1); // nfeAtiva
			if (action.contains("/")) action = action.substring(0, action.indexOf('/')); // getJson
			url = action + "-";
		}
		else if (url.contains("Facade/")) {
			String cmd = url.substring(0, url.indexOf("Facade/") + "Facade".length()); // g.ocr.ocr_facade
			String action = url.substring(url.indexOf("Facade/") + "Facade/".length()); // doOCR
			cmd = cmd.substring(cmd.lastIndexOf('.') + 1); // ocr_facade
			if (action.contains("/")) action = action.substring(0, action.indexOf('/')); // doOCR
			url = action + "-";
		} else
			url += "-";

		Thread.currentThread().setName(url + threadCounterMais() + (emp > 0 ? "-e" + emp : "")); // getJson-3 ou doOCR-2
	}

	/** Nomeia a thread com a acao chamada, o usuario e a empresa da sessao e o contador */
	public static void setThreadName(HttpServletRequest request) {
		// delim stays empty until the first part is added, so "-" appears only between parts that
		// are present.
		String name = "";
		String delim = "";
		String url = request.getRequestURL().toString();

		// e.g. ".../xCmd/getJson/1" contributes "getJson"; Facade urls contribute the segment
		// after "Facade/" in the same way.
		if (url.contains("Cmd/")) {
			String action = url.substring(url.indexOf("Cmd/") + "Cmd/".length()); // getJson&parm=1
			if (action.contains("/")) action = action.substring(0, action.indexOf('/')); // getJson
			name += delim + action;
			delim = "-";
		}

		else if (url.contains("Facade/")) {
			String action = url.substring(url.indexOf("Facade/") + "Facade/".length()); // getJson&parm=1
			if (action.contains("/")) action = action.substring(0, action.indexOf('/')); // getJson
			name += delim + action;
			delim = "-";
		}

		String query = request.getQueryString();
		int emp = 0;

		HttpSession session = request.getSession();
		if (session != null) {
			String u = (String) session.getAttribute("usr_nome");
			if (u != null) {
				// The user and company names are taken through Str.left with 6 and 5, trimmed, and
				// spaces become underscores, e.g. user "ab cdefg" gives "U_ab_cde".
				name += delim + "U_" + Str.left(u, 6).trim().replace(' ', '_');
				delim = "-";
			}

			String e = (String) session.getAttribute("emp_nome");
			if (e != null) {
				name += delim + "E_" + Str.left(e, 5).trim().replace(' ', '_');
				delim = "-";
			}
			// sem empresa na sessao: usa o parametro emp da query
			else if (query != null && query.contains("emp=")) {
				String s = query.substring(query.indexOf("emp=") + "emp=".length());
				if (s.indexOf('&') != -1) s = s.substring(0, s.indexOf('&'));
				emp = Str.strToInt(s);
				name += delim + "e_" + emp;
				delim = "-";
			}
		}

		// Full example: action getJson, user "ab cdefg", no company, query "emp=7" and counter 12
		// give "getJson-U_ab_cde-e_7-12".
		name += delim + threadCounterMais();
		Thread.currentThread().setName(name);
	}

	/**
	 * Returns the invoked method's value, or "OK" for HTTP methods that are not invoked. The outer
	 * finally closes the thread's database connection on every path, including exceptions.
	 */
	private Object go(Cmd c, HttpServletRequest request, HttpServletResponse response) {
		try {
			Method method = c.getMethod();
			// The read-only flag comes from the method's Readonly annotation and is set before
			// access checks or invocation.
			DB.setReadonly(method.isAnnotationPresent(Cmd.Readonly.class));

			// com o banco sobrecarregado, aborta as acoes marcadas com abortIfOverloaded
			if (method.isAnnotationPresent(Cmd.Action.class) && DB.isOverloaded()) {
				Cmd.Action action = method.getAnnotation(Cmd.Action.class);
				if (action.abortIfOverloaded())
					throw new OverloadedException("OVERLOADED... Please wait few minutes and try again:");
			}

			try {
				c.verifyAccess();

			}
			/*
			 * Tenta recuperar uma sessao que caiu
			 */
			catch (ToInterfaceException e) {

				// Recovery is tried only when the message contains "Sem sessão". If recoverSession
				// returns false the original exception propagates; after a recovery, access is
				// checked again and may still throw.
				if (!e.getMessage().contains("Sem sessão")) // somente erros de falta de sessao sao recuperaveis
					throw e;

				if (!c.recoverSession())
					throw e;
				else
					c.verifyAccess();
			}

			try {

				// o cabecalho CORS vai antes da chamada - se faltar no erro o browser acusa erro de cors
				if (c.getClass().isAnnotationPresent(Cmd.Cors.class) || method.isAnnotationPresent(Cmd.Cors.class)) {
					Cmd.Cors a = method.getAnnotation(Cmd.Cors.class);
					if (a == null)
						a = c.getClass().getAnnotation(Cmd.Cors.class);
					doCORS(request, response, a);

				}

				Object result;
				// os demais metodos http (ex: preflight OPTIONS) apenas respondem OK
				if ("POST,PUT,GET,DELETE".contains(request.getMethod())) {
					Object[] params = c.getParams();
					result = method.invoke(c, params);

					if (method.isAnnotationPresent(Deprecated.class)) LOGGER.warn("Chamada de método deprecado **************************");
					
					// The method's result and name go to c.log together with the annotation's
					// settings, only after a successful invoke.
					if (method.isAnnotationPresent(Cmd.LogIt.class)) {//Logar serviços ou Ws que possuam a anotação @LogIt
						Cmd.LogIt logIt = method.getAnnotation(Cmd.LogIt.class);
						c.log(result,method.getName(),logIt);
					}
				} else {
					LOGGER.debug("METHOD:-----------" + request.getMethod());
					result = "OK";
				}

				return result;

			} catch (OverloadedException e) {
				throw e;

			} catch (IllegalAccessException e) {
				// Reflection failures roll back, free resources, and are wrapped in a
				// RuntimeException so service answers 500.
				DB.rollbackTransaction();
				freeResourcesOnException();

				throw new RuntimeException("Error calling: " + method.getName(), e);
			} catch (IllegalArgumentException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw new RuntimeException("Argument error when calling: " + method.getName(), e);
			} catch (ToInterfaceException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw e;
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside the command free resources but get no rollback here. A
				// ToInterfaceException from the command keeps its message and status code.
				freeResourcesOnException();

				Throwable t = e.getTargetException();
				if (t instanceof ToInterfaceException) throw (ToInterfaceException) t;

				String msg = t.getMessage();
				if (msg == null || msg.isEmpty()) msg = t.getClass().getName();

				String msg2 = traduzErro(msg);
				// The strings are compared by reference. If traduzErro returns the same String
				// instance, the error is untranslated and becomes a 500 with the raw message. Any
				// other String becomes a ToInterfaceException whose message the user sees.
				if (msg2 == msg) throw new RuntimeException(msg, e);
				throw new ToInterfaceException(msg2, e);
			}
		} finally {
			DB.closeThreadConnection();
		}
	}

	/** traduz o erro específico para o erro descrito na interface */
	public abstract String traduzErro(String msg);

	public abstract void freeResourcesOnException();

	public static void doCORS(HttpServletRequest request, HttpServletResponse response, Cmd.Cors c) {
		// The caller's origin comes from the "origin" header, falling back to "referer" when it is
		// missing or empty.
		String referrer = request.getHeader("origin");
		if (referrer == null || referrer.isEmpty()) referrer = request.getHeader("referer");
		boolean temReferrer = referrer != null && !referrer.isEmpty();

		// cors foi declarado no cmd - dados manuais
		boolean temOrigin = c != null && c.origin() != null && !"-".equals(c.origin());
		boolean temHeaders = c != null && c.headers() != null && !"-".equals(c.headers());
		boolean temMethods = c != null && c.methods() != null && !"-".equals(c.methods());
		boolean temCredentials = c != null && c.credentials() != null && !"-".equals(c.credentials());

		if (c != null) LOGGER.debug("*** Cors *** - ", temReferrer, referrer, "origin=" + temOrigin, c.origin(),
				"methods=" + temMethods, c.methods(), "headers=" + temHeaders, c.headers(), "cred=" + temCredentials,
				c.credentials());

		if (temOrigin) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, c.origin());
		} else if (temReferrer) {
			int i = referrer.indexOf('/', 8);// indexof depois de https://
			if (i > 0) referrer = referrer.substring(0, i);

			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, referrer);
		} else
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, "*");

		// credenciais somente com origem fixa: a origem do chamador é refletida sem elas
		if (temOrigin && temCredentials)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, c.credentials());
		else if (temOrigin && temReferrer)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, HEADER.CREDENTIALS_DEFAULT);

		// Methods and headers use the declared value, or else the defaults only when an origin or
		// referer was sent. With no declaration and no referrer, only Allow-Origin "*" is set.
		if (temMethods)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, c.methods()); // GET...
		else if (temReferrer)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, HEADER.METHODS_DEFAULT);

		if (temHeaders)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, c.headers());
		else if (temReferrer)
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, HEADER.HEADERS_DEFAULT);
	}
}
