package ch.zalvorio.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object built with put(); toString() gives its JSON text, members in the order put.
 */
public class JsonObject {
	private final Map<String, Object> members = new LinkedHashMap<String, Object>();

	/**
	 * value may be a String, a Number, a Boolean, a JsonObject, a JsonArray or null. Putting a
	 * name again replaces its value.
	 */
	public JsonObject put(String name, Object value) {
		members.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : members.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			quote(e.getKey(), sb);
			sb.append(':');
			append(e.getValue(), sb);
		}
		return sb.append('}').toString();
	}

	static void append(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean
				|| value instanceof JsonObject || value instanceof JsonArray) {
			sb.append(value.toString());
		} else {
			quote(value.toString(), sb);
		}
	}

	static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
