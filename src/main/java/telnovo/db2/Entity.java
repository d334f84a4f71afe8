package telnovo.db2;

import telnovo.beans.Bean;

/** Registro lido pelo SqlDB */
public class Entity extends Bean {
	/** null quando ausente ou null */
	public Integer getInteger(String column) {
		return get(column) == null ? null : getInt(column);
	}
}
