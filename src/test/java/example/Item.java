/*
 * Bean for rows of the item table, keyed by id.
 */
package example;

import telnovo.beans.PK;
import telnovo.beans.Table;
import telnovo.beans.Bean;

@Table(name = "item")
@PK(columns = { "id" })
public class Item extends Bean {
}
