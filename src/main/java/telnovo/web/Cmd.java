/*
 * Maps a request path to a Cmd subclass and one of its public methods, then builds that method's
 * arguments from request parameters with the same names. getInstance must run first, since it sets
 * the request, response and method that getParams, verifyAccess and log read. Of the nested
 * annotations, only LogIt is used here, as an argument to log.
 */
package telnovo.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnovo.util.Logger;

/** Base dos comandos da aplicação: /<padrão do servlet>/<classe>/<método>?parâmetros */
public class Cmd {
	private static final Logger LOGGER = Logger.getLogger();

	/** o método lê da réplica */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Readonly {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Action {
		boolean abortIfOverloaded() default false;
	}

	/** "-" não definido */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE, ElementType.METHOD })
	public @interface Cors {
		String origin() default "-";

		String headers() default "-";

		String methods() default "-";

		String credentials() default "-";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface LogIt {
	}

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	private Method method;

	public static Cmd getInstance(HttpServletRequest request, HttpServletResponse response, String servletPattern)
			throws ReflectiveOperationException {
		String prefix = request.getContextPath() + servletPattern.replace("/*", "") + "/";
		String path = request.getRequestURI();
		path = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
		int i = path.indexOf('/');
		String className = i == -1 ? path : path.substring(0, i);
		String methodName = i == -1 ? "" : path.substring(i + 1);
		Cmd cmd;
		try {
			// The class name must be fully qualified, and the class needs a no-arg constructor;
			// other reflective failures reach the caller as ReflectiveOperationException.
			cmd = Class.forName(className).asSubclass(Cmd.class).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw new ToInterfaceException("Comando desconhecido: " + className);
		} catch (ClassCastException e) {
			throw new ToInterfaceException("Não é um Cmd: " + className);
		}
		// getMethods lists public methods only; among overloads with the same name the last one
		// found wins, and the JVM does not fix that order.
		for (Method m : cmd.getClass().getMethods()) {
			// somente os métodos dos comandos, não os de Cmd ou Object
			if (m.getName().equals(methodName) && !m.getDeclaringClass().isAssignableFrom(Cmd.class))
				cmd.method = m;
		}
		if (cmd.method == null)
			throw new ToInterfaceException("Método desconhecido: " + className + "/" + methodName);
		cmd.request = request;
		cmd.response = response;
		return cmd;
	}

	public Method getMethod() {
		return method;
	}

	/** um valor por parâmetro do método, do parâmetro da requisição de mesmo nome */
	public Object[] getParams() {
		Parameter[] parameters = method.getParameters();
		Object[] result = new Object[parameters.length];
		// Parameter names match request names only when the code is compiled with -parameters;
		// otherwise they are arg0, arg1 and so on.
		for (int i = 0; i < parameters.length; i++)
			result[i] = convert(request.getParameter(parameters[i].getName()), parameters[i].getType());
		return result;
	}

	private static Object convert(String value, Class<?> type) {
		// A missing value for a primitive becomes false or 0: an absent int gives 0, while an
		// absent Integer stays null.
		if (value == null && type.isPrimitive())
			value = type == boolean.class ? "false" : "0";
		if (value == null || type == String.class)
			return value;
		// A malformed number throws NumberFormatException to the caller.
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == double.class || type == Double.class)
			return Double.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		return value;
	}

	/** sem usuário na sessão: "Sem sessão". Comandos abertos a todos sobrescrevem */
	public void verifyAccess() {
		if (request.getSession().getAttribute("usr_nome") == null)
			throw new ToInterfaceException("Sem sessão");
	}

	/** a base não sabe refazer a sessão */
	public boolean recoverSession() {
		return false;
	}

	public void log(Object result, String methodName, LogIt logIt) {
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
			params.append(e.getKey()).append('=').append(Arrays.toString(e.getValue())).append(' ');
		// Logged as a warning so the line appears even when debug output is off.
		LOGGER.warn("LogIt", getClass().getName(), methodName, params, "=>", result);
	}

	/** primeiro endereço do X-Forwarded-For, senão o endereço remoto */
	public static String getClientIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip == null || ip.isEmpty())
			return request.getRemoteAddr();
		// Only the first comma-separated entry is kept, with surrounding spaces trimmed.
		return ip.split(",")[0].trim();
	}
}
