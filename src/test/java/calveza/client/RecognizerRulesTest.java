/*
 * Checks rules that the Recognizer keeps outside the normal recognition flow. These are calls
 * refused before a connection, settings refused during recognition, a completion timeout and the
 * user-agent check. Response timeouts and lost connections are tested against hand-written socket
 * servers. Label filtering in Word, the Nbest list of ModelGroup and a WebSocket message that
 * arrives right after the handshake are covered as well. Tests that need a RecognitionServer stop
 * it in a finally block.
 */
package calveza.client;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calveza.client.http.HtmlParserTest;
import calveza.client.tcp.WsConnection;
import calveza.client.xml.Node;
import calveza.server.RecognitionServer;

/**
 * The rules that the jobs rest on: local checks, timers, lost connections and label rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerRulesTest {
	/**
	 * Lets the refused calls, which throw the checked CalveZaException, be listed as lambdas.
	 */
	interface Call {
		void run() throws CalveZaException;
	}

	@Test
	public void refusesBadArgumentsLocally() throws Exception {
		Recognizer recognizer = new Recognizer("test-agent");
		try {
			// complete without a prior recognize fails with the unchecked IllegalStateException,
			// unlike the calls below, which report through CalveZaException.
			recognizer.complete();
			fail("complete before recognize");
		} catch (IllegalStateException e) {
			// expected
		}
		// None of these calls has a connection, so each must fail with ENO_INTERNAL_ERROR; fail()
		// throws an AssertionError that the catch does not take, so a call that returns normally
		// fails the test.
		Call[] refused = {
			() -> recognizer.getParameter("SRC:Name"),
			() -> recognizer.setParameter("SRC:Name", "1"),
			() -> recognizer.loadGrammar(new byte[0]),
			() -> recognizer.loadAcousticModelLocalFile(""),
		};
		for (Call call : refused) {
			try {
				call.run();
				fail();
			} catch (CalveZaException e) {
				RecognizerTest.assertErrno(Err.ENO_INTERNAL_ERROR, e);
			}
		}
		recognizer.close();
	}

	@Test
	public void refusesSettingsOutsideInitAndTimesOutWaitingForCompletion() throws Exception {
		RecognitionServer server = new RecognitionServer(0, 0);
		Recognizer recognizer = new Recognizer("test-agent");
		try {
			recognizer.connect("localhost", server.getTcpPort(), null, -1, null);
			recognizer.loadGrammar("one\n".getBytes("UTF-8")).activate();
			final CountDownLatch release = new CountDownLatch(1);
			// The listener blocks its start-point callback on the latch, which holds back the
			// completion so that the 0.3 second complete must time out.
			recognizer.addRecognizerEventListener(new RecognizerTest.Events() {
				@Override
				public void handleStartPoint(double begin) {
					try {
						release.await();
					} catch (InterruptedException e) {
						// ends the wait
					}
				}
			});
			recognizer.recognize();
			try {
				// Changing the encode mode after recognize is refused with IllegalStateException.
				recognizer.setSpeechEncodeMode(SpeechEncodeMode.Speex);
				fail("settings while recognizing");
			} catch (IllegalStateException e) {
				// expected
			}
			recognizer.pushSpeech(RecognizerTest.speech(10));
			try {
				recognizer.complete(0.3);
				fail("the listener holds the completion back");
			} catch (CalveZaException e) {
				RecognizerTest.assertErrno(Err.ENO_QUASI_NORMAL_COMPLETE_TIMEOUT, e);
			}
			// Opening the latch lets the blocked listener thread finish before close runs.
			release.countDown();
		} finally {
			recognizer.close();
			server.stop();
		}
	}

	@Test
	public void refusesForbiddenUserAgent() throws Exception {
		RecognitionServer server = new RecognitionServer(0, 0);
		try {
			// Connecting with a null user agent must fail with ENO_INVALID_PARAM_USER_AGENT_DENY.
			new Recognizer(null).connect("localhost", server.getTcpPort(), null, -1, null);
			fail();
		} catch (CalveZaException e) {
			RecognizerTest.assertErrno(Err.ENO_INVALID_PARAM_USER_AGENT_DENY, e);
		} finally {
			server.stop();
		}
	}

	/** Fails unless the client closes the connection within 5 s */
	static void awaitClosed(Socket socket) throws Exception {
		// read returns -1 only at end of stream; if the client keeps the socket open, the 5000 ms
		// timeout throws SocketTimeoutException and the test fails.
		socket.setSoTimeout(5000);
		while (socket.getInputStream().read(new byte[65536]) >= 0) {
			// what the client sent
		}
	}

	@Test
	public void endsWaitingCallsWithoutAnswerAndClosesTheConnection() throws Exception {
		try (final ServerSocket silent = new ServerSocket(0)) {
			try {
				// The listening socket takes the connection into its backlog but never replies, so
				// connect must give up with a response timeout rather than hang.
				new Recognizer("test-agent", null, 5000, 10000, 10000, 300)
					.connect("localhost", silent.getLocalPort(), null, -1, null);
				fail("no answer");
			} catch (CalveZaException e) {
				RecognizerTest.assertErrno(Err.ENO_NETWORK_ERROR_RESPONSE_TIMEOUT, e);
			}
			// Accepting only after connect has failed checks that the client closed its side once
			// it timed out.
			try (Socket socket = silent.accept()) {
				awaitClosed(socket);
			}
			// CreateRecognizer is answered, Release is not
			FutureTask<Socket> answered = new FutureTask<Socket>(() -> {
				Socket socket = silent.accept();
				// A single read is taken to hold the whole first request; the answer is framed by
				// HtmlParserTest.response like a server reply.
				socket.getInputStream().read(new byte[65536]);
				socket.getOutputStream().write(HtmlParserTest.response("<Response><Success>1</Success></Response>"));
				return socket;
			});
			new Thread(answered).start();
			Recognizer recognizer = new Recognizer("test-agent", null, 5000, 10000, 10000, 300);
			recognizer.connect("localhost", silent.getLocalPort(), null, -1, null);
			try {
				recognizer.close();
				fail("Release unanswered");
			} catch (CalveZaException e) {
				RecognizerTest.assertErrno(Err.ENO_NETWORK_ERROR_RESPONSE_TIMEOUT, e);
			}
			// get waits for the accepting thread and yields its socket, which must then see the
			// client close.
			try (Socket socket = answered.get()) {
				awaitClosed(socket);
			}
		}
		try (final ServerSocket closing = new ServerSocket(0)) {
			// This server reads once and then closes the socket without answering, so connect sees
			// the other end close.
			new Thread(() -> {
				try (Socket socket = closing.accept()) {
					socket.getInputStream().read(new byte[65536]);
				} catch (Exception e) {
					// the test fails on its own
				}
			}).start();
			new Recognizer("test-agent").connect("localhost", closing.getLocalPort(), null, -1, null);
			fail("closed by the other end");
		} catch (CalveZaException e) {
			RecognizerTest.assertErrno(Err.ENO_NETWORK_ERROR_CONNECTION_CLOSED, e);
		}
	}

	/**
	 * Builds a Word from a hand-made node with Phoneme, Label, Score, StartPoint and EndPoint
	 * children, where only the label varies.
	 */
	static Word word(String label, Map<String, List<String>> rules) throws Exception {
		Node node = new Node("Word");
		node.addChild(new Node("Phoneme", ""), new Node("Label", label), new Node("Score", "0.5"),
			new Node("StartPoint", "1"), new Node("EndPoint", "2"));
		return new Word(node, rules);
	}

	@Test
	public void filtersLabelsByRegexAndMatch() throws Exception {
		// Rules are keyed by kind: a label that fits the regex t.o or the match entry one is kept,
		// and any other label is blanked.
		Map<String, List<String>> rules = new HashMap<String, List<String>>();
		rules.put("regex", Arrays.asList("t.o"));
		rules.put("match", Arrays.asList("one"));
		assertEquals("two", word("two", rules).getLabel());
		// The label one;1 is kept whole under the match entry one, as this assertion requires.
		assertEquals("one;1", word("one;1", rules).getLabel());
		Word unmatched = word("three", rules);
		// An unmatched label reads as empty, while getPreLabel still gives the label as it was
		// before filtering.
		assertEquals("", unmatched.getLabel());
		assertEquals("three", unmatched.getPreLabel());
	}

	@Test
	public void keepsEveryModelGroupThatHasAnNbest() throws Exception {
		// LinkedHashMap keeps the groups in insertion order; group a has no Nbest child and must
		// be left out, while group b has one and is kept under its name.
		Map<String, Node> groups = new LinkedHashMap<String, Node>();
		groups.put("a", new Node("ArgumentList"));
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("Double", "1"), new Node("Nbest"));
		groups.put("b", argumentList);
		List<Nbest> nbests = new ModelGroup(groups, null).getNbestList();
		assertEquals(1, nbests.size());
		assertEquals("b", nbests.get(0).getModelGroupName());
	}

	@Test
	public void keepsWebSocketDataSentRightAfterTheHandshake() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		// The server sends one byte as soon as a client opens, so the message arrives right after
		// the handshake.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			@Override
			public void onStart() {
				started.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send(new byte[] {1});
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}
		};
		server.start();
		// Waiting for onStart makes sure the server is listening before the client connects.
		started.await();
		try {
			// The connection must still be open after construction, so the early message must not
			// have closed it.
			WsConnection connection = new WsConnection("ws://localhost:" + server.getPort(), 5000, 16);
			assertFalse(connection.hasClosed());
			connection.close();
		} finally {
			server.stop(1000);
		}
	}
}
