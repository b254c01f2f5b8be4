package calveza.client;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calveza.client.xml.Node;
import calveza.server.RecognitionServer;

/**
 * The rules that the jobs rest on: local checks, timers, lost connections and label rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerRulesTest {
	interface Call {
		void run() throws CalveZaException;
	}

	@Test
	public void refusesBadArgumentsLocally() throws Exception {
		Recognizer recognizer = new Recognizer("test-agent");
		try {
			recognizer.complete();
			fail("complete before recognize");
		} catch (IllegalStateException e) {
			// expected
		}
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
			new Recognizer(null).connect("localhost", server.getTcpPort(), null, -1, null);
			fail();
		} catch (CalveZaException e) {
			RecognizerTest.assertErrno(Err.ENO_INVALID_PARAM_USER_AGENT_DENY, e);
		} finally {
			server.stop();
		}
	}

	@Test
	public void endsWaitingCallsWithoutAnswer() throws Exception {
		try (final ServerSocket silent = new ServerSocket(0)) {
			new Recognizer("test-agent", null, 5000, 10000, 10000, 300)
				.connect("localhost", silent.getLocalPort(), null, -1, null);
			fail("no answer");
		} catch (CalveZaException e) {
			RecognizerTest.assertErrno(Err.ENO_NETWORK_ERROR_RESPONSE_TIMEOUT, e);
		}
		try (final ServerSocket closing = new ServerSocket(0)) {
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

	static Word word(String label, Map<String, List<String>> rules) throws Exception {
		Node node = new Node("Word");
		node.addChild(new Node("Phoneme", ""), new Node("Label", label), new Node("Score", "0.5"),
			new Node("StartPoint", "1"), new Node("EndPoint", "2"));
		return new Word(node, rules);
	}

	@Test
	public void filtersLabelsByRegexAndMatch() throws Exception {
		Map<String, List<String>> rules = new HashMap<String, List<String>>();
		rules.put("regex", Arrays.asList("t.o"));
		rules.put("match", Arrays.asList("one"));
		assertEquals("two", word("two", rules).getLabel());
		assertEquals("one;1", word("one;1", rules).getLabel());
		Word unmatched = word("three", rules);
		assertEquals("", unmatched.getLabel());
		assertEquals("three", unmatched.getPreLabel());
	}
}
