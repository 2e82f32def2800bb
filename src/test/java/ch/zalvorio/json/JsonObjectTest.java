package ch.zalvorio.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonObjectTest {
	@Test
	public void escapesStringsIntoValidJson() {
		JsonObject o = new JsonObject()
			.put("text", "a \"quote\" \\ back\nslash\t\u0001")
			.put("n", 5)
			.put("none", null)
			.put("list", new JsonArray().add("x").add(new JsonObject()));
		assertEquals("{\"text\":\"a \\\"quote\\\" \\\\ back\\nslash\\t\\u0001\",\"n\":5,\"none\":null,\"list\":[\"x\",{}]}",
				o.toString());
	}
}
