package telnovo.beans;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import telnovo.util.Str;

/** Um registro: as colunas por nome, na ordem em que foram postas */
public class Bean {
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	private final LinkedHashSet<String> updated = new LinkedHashSet<>();
	private boolean existsInDB = false;

	public Object get(String column) {
		return values.get(column);
	}

	/** muda a coluna e a marca como alterada */
	public void set(String column, Object value) {
		values.put(column, value);
		updated.add(column);
	}

	public void setNoUpdate(String column, Object value) {
		values.put(column, value);
	}

	public Collection<String> getColunns() {
		return values.keySet();
	}

	public Collection<String> getUpdatedColunns() {
		return updated;
	}

	public boolean isUpdated() {
		return !updated.isEmpty();
	}

	public void clearUpdated() {
		updated.clear();
	}

	/** valor das colunas do @PK: uma coluna, o valor; várias, um Object[]; sem @PK, null */
	public Object getKey() {
		PK pk = getClass().getAnnotation(PK.class);
		if (pk == null)
			return null;
		String[] columns = pk.columns();
		if (columns.length == 1)
			return get(columns[0]);
		Object[] key = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
			key[i] = get(columns[i]);
		return key;
	}

	public int getInt(String column) {
		return Str.strToInt("" + get(column));
	}

	public void setExistsInDB(boolean existsInDB) {
		this.existsInDB = existsInDB;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + values;
	}
}
