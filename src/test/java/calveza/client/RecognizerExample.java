/*
 * Runs one recognition end to end as a usage example: connect, load and activate a grammar from a
 * file, register a listener that prints each event, stream the audio file, complete, then release
 * the grammar and close. The system properties server, grammar and audio choose the inputs, and
 * only server has a default.
 */
package calveza.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run in its host by name (see README): recognizes a raw 16 kHz 16-bit
 * speech file against a grammar file on the server given by -Dserver (host:port or a ws:// URI).
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerExample {
	@Test
	public void run() throws Exception {
		String server = System.getProperty("server", "localhost:9000");
		Recognizer recognizer = new Recognizer("RecognizerExample");
		try {
			if (server.startsWith("ws://")) {
				recognizer.connect(server, null);
			} else {
				String[] hostPort = server.split(":");
				recognizer.connect(hostPort[0], Integer.parseInt(hostPort[1]), null, -1, null);
			}
			Grammar grammar = recognizer.loadGrammarLocalFile(System.getProperty("grammar"));
			grammar.activate();
			recognizer.addRecognizerEventListener(new RecognizerEventListener() {
				public void handleStartPoint(double score) {
					System.out.println("start point: " + score);
				}

				public void handleEndPoint(double score, Nbest nbest) {
					System.out.println("end point: " + score + " " + nbest.toXML());
				}

				public void handleEndPoint(ModelGroup modelGroup) {
					System.out.println("end point: " + modelGroup.toXML());
				}

				public void handleError(CalveZaException e) {
					System.out.println("error: " + e.getType() + " " + e.getErrno() + " " + e.getMessage());
				}

				public void handleSentenceEnd() {
					System.out.println("sentence end");
				}

				public void handleCompleted() {
					System.out.println("completed");
				}
			});
			recognizer.recognize();
			try (InputStream audio = new FileInputStream(System.getProperty("audio"))) {
				// 3200 bytes hold 100 ms of 16 kHz 16-bit mono audio; only the n bytes actually
				// read are sent, so a short last chunk carries no stale data.
				byte[] chunk = new byte[3200];
				int n;
				while ((n = audio.read(chunk)) > 0) {
					recognizer.pushSpeech(Arrays.copyOf(chunk, n));
				}
			}
			recognizer.complete();
			// the listener hears the completion just after complete() returns
			Thread.sleep(200);
			grammar.destroy();
		} catch (CalveZaException e) {
			System.out.println("failed: " + e.getType() + " " + e.getErrno() + " " + e.getMessage());
		} finally {
			// Runs after a failure too, so the connection is always closed.
			recognizer.close();
		}
	}
}
