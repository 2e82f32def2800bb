/*
 * Collects values in insertion order and writes them as a JSON array, each value rendered by
 * JsonObject.append().
 */
package ch.zalvorio.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array built with add(); values as for JsonObject.put().
 */
public class JsonArray {
	private final List<Object> values = new ArrayList<Object>();

	public JsonArray add(Object value) {
		values.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			// A comma goes only between values, so an array with no values gives [].
			if (i > 0) {
				sb.append(',');
			}
			JsonObject.append(values.get(i), sb);
		}
		return sb.append(']').toString();
	}
}
