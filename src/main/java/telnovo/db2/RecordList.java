package telnovo.db2;

import java.util.ArrayList;

import telnovo.json.Json;

/** Lista de registros Entity */
public class RecordList extends ArrayList<Entity> {
	private static final long serialVersionUID = 1L;

	/** as linhas em "list", como a resposta List do servlet */
	public Json getJson() {
		return new Json().set("list", this);
	}
}
