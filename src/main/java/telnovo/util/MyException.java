/*
 * Checked exception carrying only a message, never a cause.
 */
package telnovo.util;

public class MyException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyException(String msg) {
		super(msg);
	}
}
