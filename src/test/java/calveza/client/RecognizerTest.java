/*
 * Exercises each public job of Recognizer against a RecognitionServer that is started before and
 * stopped after every test. The jobs are connecting directly, through a proxy, from a server list
 * and over WebSocket, and loading and releasing models and grammars. Parameters, recognition,
 * recording, abort and resume, multi-path results, label rules and error reports are covered too.
 * Events records each listener callback as a text line and keeps the results. The synthetic speech
 * has fixed frame counts, so the expected start and end points can be asserted exactly. stopServer
 * closes the recognizer field, so tests that close it themselves set the field to null.
 */
package calveza.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calveza.client.utility.ByteUtil;
import calveza.server.RecognitionServer;

/**
 * The jobs of the library, each through Recognizer as an app joins it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
	/**
	 * Two entries, each a label, a tab and its phonemes, one per line; the tests expect one as the
	 * first recognized word and two as the second.
	 */
	static final String GRAMMAR = "one\tw ah n\ntwo\tt uw\n";

	private RecognitionServer server;
	private Recognizer recognizer;
	private final Events events = new Events();

	/** Records every event it hears, one line each */
	static class Events implements RecognizerEventListener, GrammarEventListener {
		/**
		 * Synchronized lists, because callbacks can arrive on another thread while the test thread
		 * reads them.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		final List<Nbest> results = Collections.synchronizedList(new ArrayList<Nbest>());
		/**
		 * Holds the last multi-path result; read only after completion has been heard.
		 */
		ModelGroup modelGroup;

		public void handleStartPoint(double begin) { lines.add("start " + begin); }
		public void handleTempPoint(double fidx, Nbest nbest) { lines.add("temp " + fidx); }
		public void handleEndPoint(double score, Nbest nbest) { lines.add("end " + score); results.add(nbest); }
		public void handleEndPoint(ModelGroup group) { lines.add("end group"); modelGroup = group; }
		public void handleError(CalveZaException e) { lines.add("error " + e.getErrno()); }
		public void handleSentenceEnd() { lines.add("sentenceEnd"); }
		public void handleCompleted() { lines.add("completed"); }

		/** Waits until the line has been heard */
		void await(String line) throws InterruptedException {
			// Polls every 50 ms up to 100 times, about 5 seconds, then fails with the lines heard
			// so far.
			for (int i = 0; i < 100 && !lines.contains(line); i++) {
				Thread.sleep(50);
			}
			assertTrue(lines + " lacks " + line, lines.contains(line));
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new RecognitionServer(0, 0);
	}

	@After
	public void stopServer() throws Exception {
		if (recognizer != null) {
			// Closes a recognizer left open, for example by a failing test; tests that close it
			// themselves null the field first so it is not closed twice.
			recognizer.close();
		}
		server.stop();
	}

	/** Tone bursts of the given lengths in 10 ms frames, each followed by 300 ms of silence */
	static short[] speech(int... frames) {
		// Each burst of f frames adds f frames of tone plus 30 frames of silence, at 160 samples
		// per 10 ms frame at 16 kHz, so speech(10) has (10 + 30) * 160 = 6400 samples, or 40
		// frames.
		int total = 0;
		for (int f : frames) {
			total += (f + 30) * 160;
		}
		short[] samples = new short[total];
		int pos = 0;
		for (int f : frames) {
			for (int i = 0; i < f * 160; i++) {
				// A 440 Hz sine of amplitude 8000; the silence is the array's zero default, left
				// in place by moving pos forward.
				samples[pos++] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
			}
			pos += 30 * 160;
		}
		return samples;
	}

	private Recognizer connected(String modelGroup) throws CalveZaException {
		recognizer = new Recognizer("test-agent");
		// null and -1 in the proxy position connect directly, as connectsThroughProxy shows by
		// passing a proxy host and port there; a modelGroup such as a,b asks for results per
		// group.
		recognizer.connect("localhost", server.getTcpPort(), null, -1, modelGroup);
		recognizer.addRecognizerEventListener(events);
		return recognizer;
	}

	private Grammar activeGrammar() throws Exception {
		Grammar grammar = recognizer.loadGrammar(GRAMMAR.getBytes("UTF-8"));
		grammar.activate();
		return grammar;
	}

	/** Recognizes the speech and waits until the listeners have heard of the completion */
	private void recognizeAndWait(short[] speech) throws Exception {
		// complete can return before the listeners hear the completion, so callers check the lines
		// only after this await.
		recognizer.recognize();
		recognizer.pushSpeech(speech);
		recognizer.complete();
		events.await("completed");
	}

	static File file(String content) throws Exception {
		File file = File.createTempFile("recognizer", ".txt");
		// The temporary file is removed when the JVM exits.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** A port that nothing listens on */
	static int freePort() throws Exception {
		// The socket is closed on return, so nothing listens on the port and connects to it fail.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static void assertErrno(int errno, CalveZaException e) {
		// The exception message goes into the failure text to show what was reported.
		assertEquals(e.getMessage(), errno, e.getErrno());
	}

	@Test
	public void connectsAndCloses() throws Exception {
		connected(null);
		recognizer.setParameter("a", "1");
		// After close, a further call fails with ENO_NETWORK_ERROR_DATA_TRANSFER; the field is
		// then nulled so that stopServer does not close again.
		recognizer.close();
		try {
			recognizer.getParameter("a");
			fail();
		} catch (CalveZaException e) {
			assertErrno(Err.ENO_NETWORK_ERROR_DATA_TRANSFER, e);
		}
		recognizer = null;
	}

	@Test
	public void connectsThroughProxy() throws Exception {
		int proxyPort = freePort();
		// A minimal tinyproxy configuration on a free loopback port; the program must be on the
		// PATH, and its output is discarded.
		File config = file("Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 600\n");
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Probes up to 100 times at 50 ms until the proxy accepts, leaving the loop on the
			// first successful connect.
			for (int i = 0; i < 100; i++) {
				try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
					break;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
			recognizer = new Recognizer("test-agent");
			recognizer.connect("localhost", server.getTcpPort(), "127.0.0.1", proxyPort, null);
			// A parameter that makes the round trip shows that requests pass through the proxy.
			recognizer.setParameter("a", "through");
			assertEquals("through", recognizer.getParameter("a"));
			recognizer.close();
			recognizer = null;
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void connectsToFirstReachableServer() throws Exception {
		int deadPort = freePort();
		List<Map<String, Object>> servers = new ArrayList<Map<String, Object>>();
		// The dead port comes first, so connect must pass over it and use the live server; each
		// entry carries Hostname, Port and ModelGroupName keys.
		for (int port : new int[] {deadPort, server.getTcpPort()}) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("Hostname", "localhost");
			entry.put("Port", port);
			entry.put("ModelGroupName", "g");
			servers.add(entry);
		}
		recognizer = new Recognizer("test-agent");
		recognizer.connect(servers);
		recognizer.setParameter("a", "1");
		assertEquals("1", recognizer.getParameter("a"));
	}

	@Test
	public void connectsOverWebSocket() throws Exception {
		int deadPort = freePort();
		try {
			// Connecting to a port with no listener fails with ENO_NETWORK_ERROR_CONNECT.
			new Recognizer("test-agent").connect("ws://localhost:" + deadPort, null);
			fail("no server");
		} catch (CalveZaException e) {
			assertErrno(Err.ENO_NETWORK_ERROR_CONNECT, e);
		}
		recognizer = new Recognizer("test-agent");
		recognizer.connect("ws://localhost:" + server.getWsPort(), null);
		recognizer.addRecognizerEventListener(events);
		activeGrammar();
		recognizeAndWait(speech(10));
		// The first word of the first sentence of the first result must be one, the first grammar
		// entry.
		assertEquals("one", events.results.get(0).getSentenceList().get(0).getWordList().get(0).getLabel());
	}

	@Test
	public void loadsAndReleasesAcousticAndLanguageModels() throws Exception {
		connected(null);
		String path = file("model").getPath();
		// Each of the six ways of loading gives a model that can be released once; a second
		// release must fail with an error of the server's type.
		for (Model model : Arrays.asList(recognizer.loadAcousticModel(new byte[] {1}),
				recognizer.loadAcousticModelLocalFile(path), recognizer.loadAcousticModelRemoteFile(path),
				recognizer.loadLanguageModel(new byte[] {1}), recognizer.loadLanguageModelLocalFile(path),
				recognizer.loadLanguageModelRemoteFile(path))) {
			model.destroy();
			try {
				model.destroy();
				fail("released twice");
			} catch (CalveZaException e) {
				assertEquals(RecognitionServer.TYPE, e.getType());
			}
		}
	}

	@Test
	public void usesGrammars() throws Exception {
		connected(null);
		String path = file(GRAMMAR).getPath();
		AcousticModel acoustic = recognizer.loadAcousticModel(new byte[] {1});
		LanguageModel language = recognizer.loadLanguageModel(new byte[] {1});
		// The remote-file grammar and the byte grammar are loaded and released at once; the
		// local-file grammar is the one used below.
		recognizer.loadGrammarRemoteFile(path).destroy();
		recognizer.loadGrammar(GRAMMAR.getBytes("UTF-8")).destroy();
		Grammar grammar = recognizer.loadGrammarLocalFile(path);
		grammar.setModels(acoustic, language);
		// setModels accepts a null language model.
		grammar.setModels(acoustic, null);
		grammar.setAcousticParameter(1, "x");
		grammar.activate();
		grammar.addGrammarEventListener(events);
		// With the grammar listener added, the bursts of speech(10, 10) give two start points at 0
		// and temporary results at frames 9 and 49, because the second burst starts after 10 + 30
		// = 40 frames and ends at 49.
		recognizeAndWait(speech(10, 10));
		assertEquals(Arrays.asList("start 0.0", "start 0.0", "temp 9.0", "temp 49.0"), events.lines.subList(0, 4));

		// Without the grammar listener only the recognizer events remain: a start, the end at
		// frame 9, the sentence end and the completion.
		grammar.removeGrammarEventListener(events);
		events.lines.clear();
		recognizeAndWait(speech(10));
		assertEquals(Arrays.asList("start 0.0", "end 9.0", "sentenceEnd", "completed"), events.lines);

		// With no active grammar, complete must fail with ENO_INTERNAL_ERROR.
		grammar.deactivate();
		recognizer.recognize();
		recognizer.pushSpeech(speech(10));
		try {
			recognizer.complete();
			fail("no grammar is active");
		} catch (CalveZaException e) {
			assertErrno(Err.ENO_INTERNAL_ERROR, e);
		}
		// After destroy, calls on the grammar fail with the server's error type.
		grammar.destroy();
		try {
			grammar.activate();
			fail("released");
		} catch (CalveZaException e) {
			assertEquals(RecognitionServer.TYPE, e.getType());
		}
	}

	@Test
	public void setsAndGetsParameters() throws Exception {
		connected(null);
		recognizer.setParameter("SRL:Name", "value");
		assertEquals("value", recognizer.getParameter("SRL:Name"));
		// With no model group, the map has a single entry under the empty-string key.
		assertEquals(Collections.singletonMap("", "value"), recognizer.getParameterMap("SRL:Name"));
	}

	@Test
	public void recognizesSpeech() throws Exception {
		connected(null);
		activeGrammar();
		// The raw encode mode and the VAD settings are read back after completion as SpeechFormat
		// PCM and VoiceDetectionON true; recognize(false) and send_recognize are called in turn
		// before any speech is pushed.
		recognizer.setSpeechEncodeMode(SpeechEncodeMode.RAW);
		recognizer.setServersideVadMode(true, false, false, 1);
		recognizer.recognize(false);
		recognizer.send_recognize();
		// Speech is pushed once as samples and once as little-endian bytes: speech(10) spans 40
		// frames, so the second word runs from frame 40 to 40 + 19 = 59.
		recognizer.pushSpeech(speech(10));
		recognizer.pushSpeech(ByteUtil.toLittleEndian(speech(20)));
		recognizer.complete();
		events.await("completed");
		assertEquals("PCM", recognizer.getParameter("SRL:SpeechFormat"));
		assertEquals("true", recognizer.getParameter("SRL:VoiceDetectionON"));
		assertEquals(Arrays.asList("start 0.0", "end 59.0", "sentenceEnd", "completed"), events.lines);
		Sentence sentence = events.results.get(0).getSentenceList().get(0);
		Word second = sentence.getWordList().get(1);
		assertEquals("two", second.getLabel());
		assertEquals("t uw", second.getPhoneme());
		assertEquals(40.0, second.getStartPoint(), 0);
		assertEquals(59.0, second.getEndPoint(), 0);
		assertTrue(sentence.getScore() > 0);
		assertTrue(events.results.get(0).toXML().contains("<Label>two</Label><Phoneme>t uw</Phoneme>"));
		assertTrue(events.results.get(0).toString().contains("EndPoint=59.0, Label=two"));

		// A listener that throws from handleSentenceEnd must not stop the other listeners or later
		// recognitions: completeAsync must still lead to completed, and complete(5) must still
		// return.
		recognizer.addRecognizerEventListener(new Events() {
			@Override
			public void handleSentenceEnd() {
				throw new IllegalStateException("a faulty listener");
			}
		});
		events.lines.clear();
		recognizer.recognize();
		recognizer.pushSpeech(speech(10));
		// completeAsync returns without waiting, and the completion is awaited through the
		// listener instead.
		recognizer.completeAsync();
		events.await("completed");
		recognizer.recognize();
		recognizer.pushSpeech(speech(10));
		recognizer.complete(5);
	}

	@Test
	public void recordsSpeech() throws Exception {
		connected(null);
		// A recording runs without a grammar and is started by record(false) and then send_record.
		recognizer.record(false);
		recognizer.send_record();
		recognizer.pushSpeech(speech(10));
		recognizer.complete();
		// The waveform is a comma-separated list of levels, 40 for the 40 frames of speech(10), so
		// one per frame: frame 5 lies in the tone, above 7000, and frame 20 in the silence, at 0.
		String[] levels = recognizer.getWaveform().split(",");
		assertEquals(40, levels.length);
		assertTrue(Integer.parseInt(levels[5]) > 7000);
		assertEquals("0", levels[20]);
	}

	@Test
	public void abortsAndResumes() throws Exception {
		connected(null);
		activeGrammar();
		recognizer.recognize();
		recognizer.pushSpeech(speech(10));
		// The aborted speech leaves no event: after resume the lines hold only the 20-frame burst,
		// which ends at frame 19.
		recognizer.abort();
		recognizer.resume();
		recognizeAndWait(speech(20));
		assertEquals(Arrays.asList("start 0.0", "end 19.0", "sentenceEnd", "completed"), events.lines);
	}

	@Test
	public void deliversMultiPathResults() throws Exception {
		// With model groups a and b, setParameter reaches both, and getParameterMap returns one
		// entry per group.
		connected("a,b");
		activeGrammar();
		recognizer.setParameter("p", "v");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "v");
		expected.put("b", "v");
		assertEquals(expected, recognizer.getParameterMap("p"));
		recognizeAndWait(speech(10));
		List<String> names = new ArrayList<String>();
		// Each group's Nbest carries its group name; the names are sorted so that the check does
		// not depend on their order.
		for (Nbest nbest : events.modelGroup.getNbestList()) {
			names.add(nbest.getModelGroupName());
			assertEquals("one", nbest.getSentenceList().get(0).getWordList().get(0).getLabel());
		}
		Collections.sort(names);
		assertEquals(Arrays.asList("a", "b"), names);
	}

	@Test
	public void filtersLabelsWithRules() throws Exception {
		Map<String, List<String>> rules = new HashMap<String, List<String>>();
		rules.put("match", Arrays.asList("one"));
		// With only a match rule for one, the second word is blanked but keeps two as its
		// pre-filter label.
		recognizer = new Recognizer("test-agent", rules);
		recognizer.connect("localhost", server.getTcpPort(), null, -1, null);
		recognizer.addRecognizerEventListener(events);
		activeGrammar();
		recognizeAndWait(speech(10, 10));
		List<Word> words = events.results.get(0).getSentenceList().get(0).getWordList();
		assertEquals("one", words.get(0).getLabel());
		assertEquals("", words.get(1).getLabel());
		assertEquals("two", words.get(1).getPreLabel());
	}

	@Test
	public void reportsErrors() throws Exception {
		connected(null);
		try {
			recognizer.getParameter("unknown");
			fail();
		} catch (CalveZaException e) {
			// The server's error keeps its type, its number and a message that names the
			// parameter.
			assertEquals(RecognitionServer.TYPE, e.getType());
			assertEquals(103, e.getErrno());
			assertTrue(e.getMessage().contains("unknown"));
		}
		activeGrammar();
		recognizer.recognize();
		// 1600 zero samples, 100 ms of silence, give no start point, so complete fails with
		// ENO_INTERNAL_ERROR while the listener receives ENO_QUASI_NORMAL_NOT_DETECT_START_POINT.
		recognizer.pushSpeech(new short[1600]);
		try {
			recognizer.complete();
			fail("silence has no start point");
		} catch (CalveZaException e) {
			assertErrno(Err.ENO_INTERNAL_ERROR, e);
		}
		events.await("error " + Err.ENO_QUASI_NORMAL_NOT_DETECT_START_POINT);
	}
}
