/*
 * Checks that Node.toString escapes <, & and > in text and that Parser.parse restores them, and
 * that NodeList.get gives null for an absent tag while Node.get throws NodeNotFoundException.
 */
package calveza.client.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParserTest {
	@Test
	public void escapesTextAndReadsItBack() throws Exception {
		Node node = new Node("String", "a<b & c>d");
		assertEquals("<String>a&lt;b &amp; c&gt;d</String>", node.toString());
		assertEquals("a<b & c>d", Parser.parse(node.toString()).get("String").getValue());
	}

	@Test
	public void nodeListGivesNullWhereNodeThrows() throws Exception {
		NodeList list = Parser.parse("<Response><Success>1</Success></Response>");
		assertNull(list.get("ResponseMap"));
		// The parsed list holds the Response element itself, so its Success child is reached
		// through Node.get.
		assertEquals("1", list.get("Response").get("Success").getValue());
		try {
			list.get("Response").get("Value");
			fail();
		} catch (NodeNotFoundException e) {
			// expected
		}
	}
}
