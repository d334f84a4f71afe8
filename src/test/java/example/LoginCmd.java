/*
 * Example login, open to everyone: it stores user, company and time zone in the session, and later
 * requests use them in the thread name and the database time zone.
 */
package example;

import javax.servlet.http.HttpSession;

import telnovo.web.Cmd;

public class LoginCmd extends Cmd {
	/** aberto a todos */
	@Override
	public void verifyAccess() {
	}

	/** timezone: ex. GMT-03:00 */
	public String login(String usr, String emp, String timezone) {
		HttpSession session = request.getSession();
		session.setAttribute("usr_nome", usr);
		session.setAttribute("emp_nome", emp);
		session.setAttribute("timezone", timezone);
		return "OK";
	}
}
