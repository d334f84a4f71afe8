/*
 * Builds a JSON object key by key, converting each value recursively: null becomes JSON null, a
 * Bean becomes an object of its columns in their order, arrays and collections become arrays,
 * Dates become text, and anything else goes in unchanged.
 */
package telnovo.json;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.beans.Bean;
import telnovo.util.Datetime;

public class Json implements Jsonnable {
	private final JSONObject json = new JSONObject();

	/**
	 * Returns this so calls can be chained; putting a key again replaces its earlier value.
	 */
	public Json set(String key, Object value) {
		json.put(key, toJsonValue(value));
		return this;
	}

	/** Bean vira objeto das colunas, List ou array vira array, Date vira texto */
	private static Object toJsonValue(Object value) {
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof Bean) {
			Bean bean = (Bean) value;
			JSONObject o = new JSONObject();
			for (String column : bean.getColunns())
				o.put(column, toJsonValue(bean.get(column)));
			return o;
		}
		// Object arrays are wrapped as a list so the Collection branch below converts them.
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		if (value instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object o : (Collection<?>) value)
				a.put(toJsonValue(o));
			return a;
		}
		if (value instanceof Date)
			return Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) value);
		return value;
	}

	@Override
	public String toJson() {
		return json.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public void printJson(PrintWriter writer) {
		writer.print(toJson());
	}
}
