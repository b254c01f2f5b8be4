/*
 * Turns blocking request calls into an asynchronous HTTP exchange. A caller builds a multipart
 * request and sends it through the controller's requester, then blocks until a ResponseListener
 * callback stores a response node or an error, or the timeout passes. The callbacks and
 * waitForResponse meet on this object's monitor through response and error, which each send path
 * clears before sending. The lock field separately keeps whole send-and-wait exchanges from
 * overlapping between callers, and start and stop pass straight through to the controller.
 */
package calveza.client;

import java.util.ArrayList;
import java.util.List;

import calveza.client.http.BodyPartInformation;
import calveza.client.http.Controller;
import calveza.client.http.HttpException;
import calveza.client.http.ResponseInformation;
import calveza.client.http.ResponseListener;
import calveza.client.utility.ByteUtil;
import calveza.client.xml.Node;
import calveza.client.xml.NodeList;
import calveza.client.xml.NodeNotFoundException;
import calveza.client.xml.Parser;

public class RequestSender implements ResponseListener {
	private Controller controller;
	private Node response;
	private CalveZaException error;
	/**
	 * Milliseconds to wait for a reply. Any negative value means no deadline, and zero fails at
	 * once unless a reply or error is already stored.
	 */
	private long timeout;
	/**
	 * Held for a whole send-and-wait sequence so a second caller cannot clear response and error
	 * while the first is still waiting. waitForResponse uses this object's monitor instead, and
	 * its wait releases that monitor so the callbacks can deliver.
	 */
	private Object lock = new Object();

	public RequestSender(Controller controller, long timeout) {
		this.controller = controller;
		this.timeout = timeout;
	}

	// コントローラの接続がクローズした場合に呼ばれる
	@Override
	public synchronized void onClosed() {
		// Storing error and calling notifyAll wakes the waiting caller, which then throws this
		// exception.
		error = new CalveZaException("CalveZa::Client", Err.ENO_NETWORK_ERROR_CONNECTION_CLOSED, "コネクションが切断されました。");
		notifyAll();
	}

	// コントローラで異常が発生した場合に呼ばれる
	@Override
	public synchronized void onError(Const.KIND kind, Throwable cause) {
		error = new CalveZaException("CalveZa::Client", Err.ENO_NETWORK_ERROR_DATA_TRANSFER, "通信で異常が発生しました。" + cause.getMessage());
		notifyAll();
	}

	// コントローラで応答が受信できた場合に呼ばれる
	@Override
	public synchronized void onReceived(ResponseInformation respInfo) {
		try {
			// Only status 200 is parsed. A 403 or any other status is thrown inside the try so the
			// shared catch stores it as error.
			if (respInfo.getStatusCode() == 200) {
				// 200 : OK の場合
				List<BodyPartInformation> bpiList = respInfo.getBodyPartInfomationList();
				if (bpiList.size() != 0) {
					// Each body part is parsed in turn and overwrites error, so the last part
					// decides whether the waiter fails. extractException may also set response
					// along the way.
					for (BodyPartInformation bpi : bpiList) {
						byte[] body = bpi.getBody();
						NodeList resp = Parser.parse(ByteUtil.getString(body));
						error = extractException(resp);
					}
				} else {
					// A 200 with no body parts still needs a non-null response to release the
					// waiter, so a placeholder node is stored.
					response = new Node("dmy");
				}
			} else if (respInfo.getStatusCode() == 403) {
				throw new CalveZaException("CalveZa::Client", Err.ENO_INVALID_PARAM_USER_AGENT_DENY, "許可されていないUserAgentが指定されています。" + respInfo.getStatusCode());
			} else {
				throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_STATUS, "音声認識サーバが異常な状態です。" + respInfo.getStatusCode());
			}

		} catch (CalveZaException e) {
			error = e;

		} catch (Exception e) {
			// Parse failures, missing nodes and unparsable numbers all end here as an
			// invalid-response error.
			error = new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_INVALID_RESPONSE, "受信したレスポンスが不正です。" + e.getMessage(), e);
		}

		notifyAll();
	}

	private CalveZaException extractException(NodeList xml) throws NodeNotFoundException {

		Node exception = null;
		// Two shapes are handled: a bare Response node, or ResponseMap children that each wrap a
		// result. For the map list, a Success of "1" sets response to whatever
		// xml.get("ResponseMap") returns, any other map supplies its exception, and the last
		// failing map wins.
		if (xml.get("Response") == null) {
			NodeList responseList = xml.getChildren("ResponseMap");
			for (Node responseMap : responseList.getNodeList()) {
				if ("1".equals(responseMap.get("Response").get("Success").getValue())) {
					response = xml.get("ResponseMap");
				} else {
					exception = responseMap.get("Entry").get("Response").get("Value").get("Exception");
				}
			}

		} else {
			if ("1".equals(xml.get("Response").get("Success").getValue())) {
				response = xml.get("Response");

			} else {
				exception = xml.get("Response").get("Value").get("Exception");
			}
		}

		CalveZaException calveZaException = null;
		// Null is returned on success, which clears error in onReceived. A server exception keeps
		// the server's own Type and Errno.
		if (exception != null) {
			String type = exception.get("Type").getValue();
			int errno = Integer.parseInt(exception.get("Errno").getValue());
			String errMsg = exception.get("Errmsg").getValue();

			calveZaException = new CalveZaException(type, errno, errMsg);
		}

		return calveZaException;
	}

	public Node send(String kind, String target, String id, Node request) throws CalveZaException {
		Node ret;
		synchronized (lock) {
			buildAndSendRequest(kind, target, id, request, null);
			ret = waitForResponse();
		}
		return ret;
	}

	public Node send(String kind, String target, String id, Node request, byte[] binary) throws CalveZaException {
		Node ret;
		synchronized (lock) {
			buildAndSendRequest(kind, target, id, request, binary);
			ret = waitForResponse();
		}
		return ret;
	}

	/**
	 * Sends only the audio bytes and returns without waiting for a reply. A send failure is thrown
	 * straight away.
	 */
	public void Nosend(String kind, String target, String id, Node request, byte[] binary) throws CalveZaException {
		synchronized (lock) {
			response = null;
			error = null;
			
			try {
				controller.getRequester().sendAudio(binary);
			} catch (HttpException e) {
				error = e;
			}
			
			if (error != null) {
				throw error;
			}
		}

	}

	/**
	 * Waits for the connect reply only so that errors surface; the node itself is discarded.
	 */
	public void sendConnect() throws CalveZaException {
		synchronized (lock) {
			response = null;
			error = null;

			try {
				controller.getRequester().sendConnect();
			} catch (HttpException e) {
				throw e;
			}
			waitForResponse();
		}
	}

	/**
	 * Clears the previous outcome first so a stale reply cannot satisfy the next wait. For
	 * example, kind "K", target "T" and id "1" build a Request holding Kind K, then Target with
	 * Kind T and Id 1, then the caller's node. Target is left out unless both target and id are
	 * non-null.
	 */
	private void buildAndSendRequest(String kind, String target, String id, Node request, byte[] binary) throws CalveZaException {
		response = null;
		error = null;

		ArrayList<List<byte[]>> contentList = new ArrayList<List<byte[]>>();

		{
			Node xml = new Node("Request");
			xml.addChild(new Node("Kind", kind));

			if (target != null && id != null) {
				Node targetNode = new Node("Target");
				targetNode.addChild(new Node("Kind", target));
				targetNode.addChild(new Node("Id", id));
				xml.addChild(targetNode);
			}

			xml.addChild(request);

			byte[] content = ByteUtil.getBytes(xml.toString());

			StringBuilder sb = new StringBuilder();
			sb.append("Content-Disposition: from-data; name=\"call\"; id=1\r\n");
			// Content-Length counts encoded bytes, not characters, so multibyte text is sized by
			// its bytes.
			sb.append("Content-Length: ").append(content.length).append("\r\n");
			sb.append("\r\n");

			byte[] header = ByteUtil.getBytes(sb);

			List<byte[]> headerContentList = new ArrayList<byte[]>();
			headerContentList.add(header);
			headerContentList.add(content);
			contentList.add(headerContentList);
		}

		if (binary != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Content-Disposition: from-data; name=\"binary\";\r\n");
			sb.append("Content-Length: ").append(binary.length).append("\r\n");
			sb.append("\r\n");

			byte[] header = ByteUtil.getBytes(sb);

			List<byte[]> headerContentList = new ArrayList<byte[]>();
			headerContentList.add(header);
			headerContentList.add(binary);
			contentList.add(headerContentList);
		}

		try {
			controller.getRequester().send(contentList);
		} catch (HttpException e) {
			// The failure is stored rather than thrown, so waitForResponse finds error set and
			// throws it without waiting.
			error = e;
		}
	}

	public void start() throws CalveZaException {
		try {
			controller.start();
		} catch (HttpException e) {
			throw e;
		}
	}

	public void stop() {
		controller.stop();
	}

	private synchronized Node waitForResponse() throws CalveZaException {
		long waitUntil;
		if (timeout < 0) {
			waitUntil = Long.MAX_VALUE;
		} else {
			waitUntil = System.currentTimeMillis() + timeout;
		}

		// The loop recomputes the remaining time after every wakeup or ignored interrupt. With
		// timeout 5000 and a wakeup after 2000 ms, the next wait is about 3000 ms. The waitTime >
		// 0 check matters because wait(0) would block with no limit.
		while (response == null && error == null) {
			long waitTime = waitUntil - System.currentTimeMillis();
			if (waitTime > 0) {
				try {
					wait(waitTime);
				} catch (InterruptedException e) {
				}
			} else {
				error = new CalveZaException("CalveZa::Client", Err.ENO_NETWORK_ERROR_RESPONSE_TIMEOUT, "レスポンスがタイムアウトしました。" + timeout);
				break;
			}
		}

		Node ret = response;

		// If both error and response are set, error takes precedence.
		if (error != null) {
			throw error;
		}

		return ret;
	}

}
