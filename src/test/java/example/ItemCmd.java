/*
 * Example command with item listing, lookup, add, change, remove and totals, each called over HTTP
 * by its method name; the @Readonly methods are the ones the replica tests read through, and add
 * is refused while the server is overloaded.
 */
package example;

import java.util.List;

import telnovo.db.SQL;
import telnovo.json.JSONWraper;
import telnovo.json.Json;
import telnovo.web.Cmd;

@Cmd.Cors(methods = "GET, POST")
public class ItemCmd extends Cmd {
	@Readonly
	public List<Item> list() throws Exception {
		return new SQL<Item>().getList(Item.class, "select * from item order by id");
	}

	/** nome antigo de list */
	@Deprecated
	@Readonly
	public List<Item> items() throws Exception {
		return list();
	}

	@Readonly
	public Json get(int id) throws Exception {
		return new Json().set("item", new SQL<Item>().getUniqueBean(Item.class, id));
	}

	@Action(abortIfOverloaded = true)
	@LogIt
	public Json add(String name, double price) throws Exception {
		Item item = new Item();
		item.set("name", name);
		item.set("price", price);
		// The test on session time zones reads created back as the current time, so this text
		// reaches the database as a now() call.
		item.set("created", "now()");
		new SQL<Item>().insert(item);
		// insert fills the bean's id with the next key, which is read back here.
		return get(item.getInt("id"));
	}

	/** só muda o que veio */
	public Json change(int id, String name, Double price) throws Exception {
		// A bean just read has no columns marked as updated, so update writes only the name or
		// price given here.
		Item item = new SQL<Item>().getUniqueBean(Item.class, id);
		if (name != null)
			item.set("name", name);
		if (price != null)
			item.set("price", price);
		new SQL<Item>().update(item);
		return get(id);
	}

	public Object remove(int id) throws Exception {
		// Only id is set, which is all delete needs as the @PK column.
		Item item = new Item();
		item.set("id", id);
		new SQL<Item>().delete(item);
		return null;
	}

	@Readonly
	public JSONWraper total() throws Exception {
		SQL<Item> sql = new SQL<>();
		JSONWraper total = new JSONWraper();
		total.put("count", sql.getIntValue("select count(*) from item"));
		total.put("total", sql.getDoubleValue("select ifnull(sum(price), 0) from item"));
		return total;
	}
}
