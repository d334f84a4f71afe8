/*
 * Objects that give their JSON as text or print it to a writer.
 */
package telnovo.json;

import java.io.PrintWriter;

public interface Jsonnable {
	String toJson();

	void printJson(PrintWriter writer);
}
