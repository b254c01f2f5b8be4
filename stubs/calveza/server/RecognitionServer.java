package calveza.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import calveza.client.Err;
import calveza.client.http.BodyPartInformation;
import calveza.client.http.HtmlParser;
import calveza.client.http.RequestInformation;
import calveza.client.utility.ByteUtil;
import calveza.client.xml.Node;
import calveza.client.xml.Parser;

/**
 * Stand-in for the speech recognition server, which can't be had here: a plain program that speaks
 * the library's protocol over TCP and over WebSocket on the loopback address and computes its
 * answers from what it is sent. Each connection is one recognizer session. Grammar data is UTF-8
 * text, one entry a line: "label" or "label TAB phoneme". Recognition cuts 16 kHz 16-bit PCM into
 * 10 ms frames; a frame is voiced when its peak passes THRESHOLD, and a word is a run of voiced
 * frames split by at least 200 ms of silence, labelled in turn with the active grammars' entries.
 * Usage: RecognitionServer TCP_PORT WS_PORT (0 picks a free port).
 */
public class RecognitionServer {
	/** Exception type of the stand-in's own errors */
	public static final String TYPE = "StandIn::Server";
	/** Peak level above which a frame is voiced */
	static final int THRESHOLD = 1000;
	/** Samples in a 10 ms frame at 16 kHz */
	static final int FRAME = 160;
	/** Silent frames that split two words */
	static final int GAP = 20;

	private final ServerSocket tcp;
	private final WebSocketServer ws;
	private final AtomicInteger ids = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		RecognitionServer server = new RecognitionServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("TCP port " + server.getTcpPort() + ", WebSocket port " + server.getWsPort());
	}

	public RecognitionServer(int tcpPort, int wsPort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(tcpPort, 50, loopback);
		new Thread(this::accept, "RecognitionServer").start();
		final CountDownLatch started = new CountDownLatch(1);
		ws = new WebSocketServer(new InetSocketAddress(loopback, wsPort)) {
			@Override
			public void onStart() {
				started.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.setAttachment(new Session(conn::send));
			}

			@Override
			public void onMessage(WebSocket conn, ByteBuffer message) {
				byte[] data = new byte[message.remaining()];
				message.get(data);
				try {
					conn.<Session>getAttachment().receive(data);
				} catch (Exception e) {
					conn.close();
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				onMessage(conn, ByteBuffer.wrap(ByteUtil.getBytes(message)));
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}
		};
		ws.setReuseAddr(true);
		ws.start();
		started.await();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getWsPort() {
		return ws.getPort();
	}

	public void stop() throws Exception {
		tcp.close();
		ws.stop(1000);
	}

	private void accept() {
		try {
			while (true) {
				final Socket socket = tcp.accept();
				new Thread(() -> serve(socket), "RecognitionSession").start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			final OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			Session session = new Session(data -> {
				out.write(data);
				out.flush();
			});
			byte[] chunk = new byte[65536];
			int n;
			while ((n = in.read(chunk)) > 0) {
				session.receive(Arrays.copyOf(chunk, n));
			}
		} catch (Exception e) {
			// the connection ends
		}
	}

	/** Where a session writes its messages */
	interface Output {
		void write(byte[] data) throws IOException;
	}

	/** A failed request: answered with Success 0 and an Exception */
	@SuppressWarnings("serial")
	static class Failure extends Exception {
		final int errno;

		Failure(int errno, String message) {
			super(message);
			this.errno = errno;
		}
	}

	/** A model or grammar loaded on the server */
	static class Loaded {
		final String kind;
		final List<String[]> entries = new ArrayList<String[]>();
		boolean active;

		Loaded(String kind) {
			this.kind = kind;
		}
	}

	/** One connection: one recognizer session */
	class Session {
		private final Output out;
		private final HtmlParser parser = new HtmlParser();
		private byte[] buffer = new byte[0];
		private String[] groups = new String[0];
		private final Map<String, Loaded> loaded = new LinkedHashMap<String, Loaded>();
		private final Map<String, String> parameters = new HashMap<String, String>();
		private String mode;
		private ByteArrayOutputStream speech;
		private byte[] recorded;

		Session(Output out) {
			this.out = out;
		}

		void receive(byte[] data) throws Exception {
			buffer = ByteUtil.bindBytes(buffer, data);
			while (buffer.length > 0 && parser.parse(buffer, buffer.length)) {
				if (parser.isRequest()) {
					handle(parser.getRequestInfomation());
				}
				buffer = ByteUtil.wrap(buffer, parser.getMessageLength(), buffer.length);
			}
		}

		private void handle(RequestInformation request) throws Exception {
			String agent = request.getHeaderValueOf("user-agent");
			if (agent == null || agent.isEmpty() || agent.equals("null")) {
				out.write(ByteUtil.getBytes("HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
				return;
			}
			if ("audiodata".equals(request.getHeaderValueOf("content-type"))) {
				int length = Integer.parseInt(request.getHeaderValueOf("content-length"));
				if (speech != null) {
					speech.write(buffer, parser.getMessageLength() - length, length);
				}
				return;
			}
			List<BodyPartInformation> parts = request.getBodyPartInfomationList();
			String kind = null;
			Node response;
			try {
				Node call = Parser.parse(ByteUtil.getString(parts.get(0).getBody())).get("Request");
				kind = call.get("Kind").getValue();
				byte[] binary = null;
				if (parts.size() > 1) {
					byte[] body = parts.get(1).getBody();
					binary = Arrays.copyOf(body, body.length - 2);
				}
				response = execute(kind, call, binary);
			} catch (Failure f) {
				response = failure(f.errno, f.getMessage());
			} catch (Exception e) {
				response = failure(400, "invalid request: " + e);
			}
			out.write(message("HTTP/1.0 200 OK", response));
			if ("Recognizer::AsyncComplete".equals(kind) && isSuccess(response)) {
				complete();
			}
		}

		private Node execute(String kind, Node call, byte[] binary) throws Exception {
			List<Node> args = call.get("ArgumentList").getChildren();
			switch (kind) {
			case "CreateRecognizer":
				groups = args.isEmpty() ? new String[0] : args.get(0).getValue().split(",");
				return success();
			case "Recognizer::LoadAcousticModel_1":
			case "Recognizer::LoadAcousticModel_2":
				return load("AcousticModel", kind, args, binary);
			case "Recognizer::LoadLanguageModel_1":
			case "Recognizer::LoadLanguageModel_2":
				return load("LanguageModel", kind, args, binary);
			case "Recognizer::LoadGrammar_1":
			case "Recognizer::LoadGrammar_2":
				return load("Grammar", kind, args, binary);
			case "AcousticModel::Release":
			case "LanguageModel::Release":
			case "Grammar::Release":
				find(call.get("Target"), kind.substring(0, kind.indexOf(':')));
				loaded.remove(call.get("Target").get("Id").getValue());
				return success();
			case "Grammar::SetModels":
				find(call.get("Target"), "Grammar");
				find(args.get(0), "AcousticModel");
				if (!"0".equals(args.get(1).get("Id").getValue())) {
					find(args.get(1), "LanguageModel");
				}
				return success();
			case "Grammar::Activate":
			case "Grammar::Deactivate":
				find(call.get("Target"), "Grammar").active = kind.equals("Grammar::Activate");
				return success();
			case "Grammar::SetAcousticParameter":
				find(call.get("Target"), "Grammar");
				Integer.parseInt(args.get(0).getValue());
				return success();
			case "Recognizer::SetParameter":
				parameters.put(args.get(0).getValue(), args.get(1).getValue());
				return success();
			case "Recognizer::GetParameter":
				return getParameter(args.get(0).getValue());
			case "Recognizer::Recognize":
				String format = parameters.get("SRL:SpeechFormat");
				if (format != null && !format.equals("PCM")) {
					throw new Failure(105, "unsupported speech format: " + format);
				}
				// fall through
			case "Recognizer::Record":
				mode = kind;
				speech = new ByteArrayOutputStream();
				return success();
			case "Recognizer::AsyncComplete":
				if (mode == null) {
					throw new Failure(104, "no recognition or recording is in progress");
				}
				return success();
			case "Recognizer::GetWaveform":
				if (recorded == null) {
					throw new Failure(104, "nothing has been recorded");
				}
				StringBuilder waveform = new StringBuilder();
				for (int level : levels(recorded)) {
					waveform.append(waveform.length() == 0 ? "" : ",").append(level);
				}
				return success(new Node("String", waveform.toString()));
			case "Recognizer::Abort":
				mode = null;
				speech = null;
				return success();
			case "Recognizer::Resume":
				speech = (mode == null) ? null : new ByteArrayOutputStream();
				return success();
			case "Recognizer::Release":
				loaded.clear();
				return success();
			default:
				throw new Failure(100, "unknown request kind: " + kind);
			}
		}

		private Node load(String targetKind, String kind, List<Node> args, byte[] binary) throws Exception {
			byte[] data = binary;
			if (kind.endsWith("_1")) {
				String path = args.get(0).getValue();
				try {
					data = Files.readAllBytes(Paths.get(path));
				} catch (IOException e) {
					throw new Failure(102, "cannot read " + path);
				}
			}
			if (data == null) {
				throw new Failure(102, "no data to load");
			}
			Loaded model = new Loaded(targetKind);
			if (targetKind.equals("Grammar")) {
				for (String line : ByteUtil.getString(data).split("\r?\n")) {
					if (!line.trim().isEmpty()) {
						String[] entry = line.split("\t", 2);
						model.entries.add(new String[] {entry[0].trim(), (entry.length > 1) ? entry[1].trim() : ""});
					}
				}
				if (model.entries.isEmpty()) {
					throw new Failure(102, "the grammar has no entry");
				}
			}
			String id = Integer.toString(ids.incrementAndGet());
			loaded.put(id, model);
			Node target = new Node("Target");
			target.addChild(new Node("Kind", targetKind), new Node("Id", id));
			return success(target);
		}

		private Loaded find(Node target, String kind) throws Exception {
			String id = target.get("Id").getValue();
			Loaded model = loaded.get(id);
			if (model == null || !model.kind.equals(kind)) {
				throw new Failure(101, "unknown " + kind + " id " + id);
			}
			return model;
		}

		private Node getParameter(String name) throws Failure {
			String value = parameters.get(name);
			if (value == null) {
				throw new Failure(103, "unknown parameter " + name);
			}
			if (groups.length < 2) {
				return success(new Node("String", value));
			}
			Node map = new Node("ResponseMap");
			map.addChild(success());
			for (String group : groups) {
				Node entry = new Node("Entry");
				entry.addChild(new Node("Key", group), success(new Node("String", value)));
				map.addChild(entry);
			}
			return map;
		}

		/** Ends the session that AsyncComplete asked to complete, with its notifications. */
		private void complete() throws IOException {
			byte[] data = speech.toByteArray();
			String kind = mode;
			mode = null;
			speech = null;
			if (kind.equals("Recognizer::Record")) {
				recorded = data;
				notify(notification("RecognizerListener::Completed", null));
				return;
			}
			String grammarId = null;
			List<String[]> entries = new ArrayList<String[]>();
			for (Map.Entry<String, Loaded> model : loaded.entrySet()) {
				if (model.getValue().active) {
					grammarId = (grammarId == null) ? model.getKey() : grammarId;
					entries.addAll(model.getValue().entries);
				}
			}
			// each word: first frame, last frame, sum of its voiced levels, voiced frames
			List<int[]> words = new ArrayList<int[]>();
			int[] levels = levels(data);
			for (int f = 0; f < levels.length; f++) {
				if (levels[f] > THRESHOLD) {
					int[] word = words.isEmpty() ? null : words.get(words.size() - 1);
					if (word == null || f - word[1] > GAP) {
						word = new int[] {f, f, 0, 0};
						words.add(word);
					}
					word[1] = f;
					word[2] += levels[f];
					word[3]++;
				}
			}
			if (entries.isEmpty()) {
				notify(error(106, "no grammar is active"));
				return;
			}
			if (words.isEmpty()) {
				notify(error(Err.ENO_QUASI_NORMAL_NOT_DETECT_START_POINT, Err.MSG_QUASI_NORMAL_NOT_DETECT_START_POINT));
				return;
			}
			notify(notification("GrammarListener::StartPoint", grammarId, point(words.get(0)[0])));
			for (int i = 1; i <= words.size(); i++) {
				notify(notification("GrammarListener::TempPoint", grammarId, point(words.get(i - 1)[1]), nbest(words, i, entries)));
			}
			Node endPoint = point(words.get(words.size() - 1)[1]);
			Node result = nbest(words, words.size(), entries);
			if (groups.length < 2) {
				notify(notification("GrammarListener::EndPoint", grammarId, endPoint, result));
			} else {
				Node map = new Node("NotificationMap");
				for (String group : groups) {
					Node entry = new Node("Entry");
					entry.addChild(new Node("Key", group),
						notification("GrammarListener::EndPoint", grammarId, endPoint, result));
					map.addChild(entry);
				}
				notify(map);
			}
			notify(notification("RecognizerListener::SentenceEnd", null));
			notify(notification("RecognizerListener::Completed", null));
		}

		private void notify(Node notification) throws IOException {
			out.write(message("POST / HTTP/1.0", notification));
		}
	}

	/** Peak level of each 10 ms frame of 16-bit little-endian PCM */
	static int[] levels(byte[] pcm) {
		int[] levels = new int[(pcm.length / 2 + FRAME - 1) / FRAME];
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
			levels[i / 2 / FRAME] = Math.max(levels[i / 2 / FRAME], sample);
		}
		return levels;
	}

	/** The Nbest of the first count words, each scored by its mean level */
	static Node nbest(List<int[]> words, int count, List<String[]> entries) {
		Node sentence = new Node("Sentence");
		List<Node> wordNodes = new ArrayList<Node>();
		double total = 0;
		for (int i = 0; i < count; i++) {
			int[] word = words.get(i);
			String[] entry = entries.get(i % entries.size());
			double score = (double) word[2] / word[3] / Short.MAX_VALUE;
			total += score;
			Node node = new Node("Word");
			node.addChild(new Node("Phoneme", entry[1]), new Node("Label", entry[0]),
				new Node("Score", Double.toString(score)), new Node("StartPoint", Double.toString(word[0])),
				new Node("EndPoint", Double.toString(word[1])));
			wordNodes.add(node);
		}
		sentence.addChild(new Node("Score", Double.toString(total / count)));
		sentence.addChild(wordNodes.toArray(new Node[0]));
		Node nbest = new Node("Nbest");
		nbest.addChild(sentence);
		return nbest;
	}

	static Node point(int frame) {
		return new Node("Double", Double.toString(frame));
	}

	static Node notification(String kind, String grammarId, Node... args) {
		Node notification = new Node("Notification");
		notification.addChild(new Node("Kind", kind));
		if (grammarId != null) {
			Node target = new Node("Target");
			target.addChild(new Node("Kind", "Grammar"), new Node("Id", grammarId));
			notification.addChild(target);
		}
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(args);
		notification.addChild(argumentList);
		return notification;
	}

	static Node error(int errno, String message) {
		return notification("RecognizerListener::Error", null, exception(errno, message));
	}

	static Node exception(int errno, String message) {
		Node exception = new Node("Exception");
		exception.addChild(new Node("Type", TYPE), new Node("Errno", errno), new Node("Errmsg", message));
		return exception;
	}

	static Node success(Node... values) {
		Node response = new Node("Response");
		response.addChild(new Node("Success", "1"));
		if (values.length > 0) {
			Node value = new Node("Value");
			value.addChild(values);
			response.addChild(value);
		}
		return response;
	}

	static Node failure(int errno, String message) {
		Node response = new Node("Response");
		Node value = new Node("Value");
		value.addChild(exception(errno, message));
		response.addChild(new Node("Success", "0"), value);
		return response;
	}

	static boolean isSuccess(Node response) {
		return response.getTag().equals("Response") && response.getList("Success").get(0).getValue().equals("1");
	}

	/** A request or response line with one multipart part holding the XML, framed as the library frames its parts */
	static byte[] message(String firstLine, Node xml) {
		byte[] body = ByteUtil.getBytes(xml.toString());
		String boundary = "---" + System.nanoTime();
		byte[] multipart = ByteUtil.bindBytes(
			ByteUtil.getBytes("--" + boundary + "\r\nContent-Length: " + body.length + "\r\n\r\n"), body,
			ByteUtil.getBytes("\r\n--" + boundary + "--"));
		return ByteUtil.bindBytes(ByteUtil.getBytes(firstLine + "\r\nUser-Agent: stand-in\r\nContent-Type: multipart/form-data; boundary="
			+ boundary + "\r\nContent-Length: " + multipart.length + "\r\n\r\n"), multipart);
	}
}
