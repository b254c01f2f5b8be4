package calveza.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calveza.server.RecognitionServer;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
	private RecognitionServer server;

	@Before
	public void startServer() throws Exception {
		server = new RecognitionServer(0, 0);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Tone bursts of the given lengths in frames, each followed by 300 ms of silence */
	static short[] speech(int... frames) {
		List<Short> samples = new ArrayList<Short>();
		for (int f : frames) {
			for (int i = 0; i < f * 160; i++) {
				samples.add((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
			}
			for (int i = 0; i < 30 * 160; i++) {
				samples.add((short) 0);
			}
		}
		short[] result = new short[samples.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = samples.get(i);
		}
		return result;
	}

	@Test
	public void recognizesSpeech() throws Exception {
		Recognizer recognizer = new Recognizer("test-agent");
		recognizer.connect("localhost", server.getTcpPort(), null, -1, null);
		Grammar grammar = recognizer.loadGrammar("one\tw ah n\ntwo\tt uw\n".getBytes("UTF-8"));
		grammar.activate();
		final List<String> events = new ArrayList<String>();
		recognizer.addRecognizerEventListener(new RecognizerEventListener() {
			public void handleStartPoint(double score) { events.add("start " + score); }
			public void handleEndPoint(double score, Nbest nbest) { events.add("end " + score + " " + nbest.toXML()); }
			public void handleError(CalveZaException e) { events.add("error " + e.getErrno()); }
			public void handleSentenceEnd() { events.add("sentenceEnd"); }
			public void handleCompleted() { events.add("completed"); }
			public void handleEndPoint(ModelGroup modelGroup) { events.add("group " + modelGroup.toXML()); }
		});
		recognizer.recognize();
		recognizer.pushSpeech(speech(10, 20));
		recognizer.complete();
		Thread.sleep(200);
		System.out.println(events);
		recognizer.close();
	}
}
