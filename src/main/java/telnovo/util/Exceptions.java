package telnovo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {
	public static String getStackTraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** "Classe.metodo" de quem chamou o método que chamou este */
	public static String getCallerClassAndMethod() {
		StackTraceElement e = new Throwable().getStackTrace()[2];
		return e.getClassName() + "." + e.getMethodName();
	}

	/** "Classe.metodo:linha" do primeiro método fora de c (e desta classe) */
	public static String getCallerMethodAndLineNotThisClass(Class<?> c) {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (!e.getClassName().equals(c.getName()) && !e.getClassName().equals(Exceptions.class.getName()))
				return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
		}
		return "";
	}

	/** a mensagem da exceção ou da primeira causa que tenha uma; senão o nome da classe */
	public static String getMessage(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().isEmpty())
				return t.getMessage();
		}
		return e.getClass().getName();
	}
}
