package telnovo.json;

import org.json.JSONObject;

/** Objeto JSON devolvido por um comando; o servlet o imprime com toString(2) */
public class JSONWraper extends JSONObject {
}
