/*
 * Checks that HtmlParser parses multipart HTTP responses as the bytes arrive: a message split over
 * several reads, two messages in one buffer, and malformed status lines, lengths and part framing.
 * The response helper is shared with RecognizerRulesTest, whose hand-written servers answer with
 * it.
 */
package calveza.client.http;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import calveza.client.utility.ByteUtil;

public class HtmlParserTest {
	/** A response with one part, framed as Requester frames the parts of a request */
	public static byte[] response(String xml) {
		// Both Content-Length values use the String length, which equals the byte count only for
		// single-byte text such as the ASCII XML here.
		String body = "--B\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml + "\r\n--B--";
		return ByteUtil.getBytes("HTTP/1.0 200 OK\r\nContent-Type: multipart/form-data; boundary=B\r\nContent-Length: "
			+ body.length() + "\r\n\r\n" + body);
	}

	static String firstPart(HtmlParser parser) {
		return ByteUtil.getString(parser.getResponseInfomation().getBodyPartInfomationList().get(0).getBody());
	}

	@Test
	public void parsesMessageSplitOverTwoReads() throws Exception {
		byte[] message = response("<Response/>");
		HtmlParser parser = new HtmlParser();
		// parse returns false while the message is incomplete, here after 30 bytes and again one
		// byte short, and true once all bytes are present; the second argument is the number of
		// valid bytes.
		assertFalse(parser.parse(message, 30));
		assertFalse(parser.parse(message, message.length - 1));
		assertTrue(parser.parse(message, message.length));
		assertEquals(200, parser.getResponseInfomation().getStatusCode());
		// The part body keeps the CRLF before the closing boundary, as the expected string shows.
		assertEquals("<Response/>\r\n", firstPart(parser));
		assertEquals(message.length, parser.getMessageLength());
	}

	@Test
	public void parsesTwoMessagesInOneRead() throws Exception {
		byte[] first = response("<First/>");
		byte[] both = ByteUtil.bindBytes(first, response("<Second/>"));
		HtmlParser parser = new HtmlParser();
		assertTrue(parser.parse(both, both.length));
		assertEquals("<First/>\r\n", firstPart(parser));
		// getMessageLength gives the bytes the first message used, so the rest starts at the
		// second message.
		byte[] rest = Arrays.copyOfRange(both, parser.getMessageLength(), both.length);
		assertTrue(parser.parse(rest, rest.length));
		assertEquals("<Second/>\r\n", firstPart(parser));
	}

	@Test
	public void rejectsMalformedMessages() {
		String unclosed = "--B\r\nContent-Length: 2\r\n\r\nab\r\n--B";
		String[] messages = {
			"HTTP/1.0 OK\r\n\r\n",
			"HTTP/1.0 200 OK\r\nContent-Length: ten\r\n\r\n",
			"HTTP/1.0 200 OK\r\nContent-Length: -1\r\n\r\n",
			"HTTP/1.0 200 OK\r\nContent-Type: multipart/form-data; boundary=B\r\nContent-Length: "
				+ unclosed.length() + "\r\n\r\n" + unclosed,
		};
		for (String message : messages) {
			byte[] data = ByteUtil.getBytes(message);
			try {
				new HtmlParser().parse(data, data.length);
				fail(message);
			} catch (HttpException e) {
				// Each malformed case throws HttpException with errno 4000: a status line without
				// a code, a non-numeric or negative Content-Length, and a part without its closing
				// boundary.
				assertEquals(message, 4000, e.getErrno());
			}
		}
	}
}
