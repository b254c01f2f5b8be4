/*
 * Parses one HTTP request or response at a time from a byte buffer, using a state machine that
 * goes from INIT through HEADER_PARSING and PREPARE_BODY_PARSE to BODY_DATA_PARSING and COMPLETED.
 * Each parse call reads the buffer from offset 0 and returns false when data is missing, keeping
 * its state and offsets so a later call with a longer buffer can resume. Header names are
 * lowercased and the first value wins. A multipart/form-data body is split into parts, each with
 * its own headers and length check. After a true result the caller reads isRequest, the
 * information getters and getMessageLength, and the next parse starts fresh.
 */
package calveza.client.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calveza.client.Err;
import calveza.client.utility.ByteUtil;

/**
 * HTTP電文の解析を提供します。<br/>
 * 
 */
public class HtmlParser {
	private static final Pattern statusLinePattern;
	private static final Pattern requestLinePattern;

	static {
		// A response line such as "HTTP/1.1 200 OK" gives version "HTTP/1.1", status 200 and
		// reason "OK", and the reason may be empty.
		statusLinePattern = Pattern.compile("^(HTTP/1\\.[01])+ (\\d{3}) (.*)$");
		// A request line such as "POST /x HTTP/1.1" gives method POST, URI /x and version "1.1",
		// which has no "HTTP/" prefix, unlike a response.
		requestLinePattern = Pattern.compile("^(POST|GET) ([^ ]+) HTTP/(1\\.[01])+$");
	}
	
	/** 解析状態 */
	private ParseState state;

	private RequestInformation requestInformation;
	private ResponseInformation responseInformation;
	private boolean requestFlag;
	/**
	 * messageLength is bodyOffset plus contentLength, the bytes the caller consumes. headerLength
	 * is the status line length including its CRLF, and it is the offset where the header search
	 * begins.
	 */
	private int messageLength;
	private int headerLength;
	private int contentLength;
	private int bodyOffset;
	private Map<String, String> headers;

	public HtmlParser() {
		this.reset();
	}

	private void reset() {
		this.state = ParseState.INIT;
		this.requestInformation = new RequestInformation();
		this.responseInformation = new ResponseInformation();
		this.requestFlag = false;
		this.messageLength = 0;
		this.headerLength = 0;
		this.contentLength = 0;
		this.bodyOffset = 0;
		this.headers = null;
	}

	public boolean parse(byte[] data, int dataLength)
		throws HttpException
	{
		/* 前回の解析が完了している場合は再初期化 */
		if (this.state == ParseState.COMPLETED) {
			this.reset();
		}
		
		boolean completed = false;
		boolean continueFlag = true;
		while (continueFlag) {
			switch (state) {
			case INIT: {
				byte[] statusLineBuffer = null;
				// A length above zero means a CRLF was found. Otherwise the state stays INIT and
				// false is returned until more data arrives.
				int length = ByteUtil.lengthOf(data, 0, dataLength, ByteUtil.getBytes("\r\n"));
				if (length > 0) {
					statusLineBuffer = ByteUtil.wrap(data, 0, length);
				}
				if (statusLineBuffer != null) {
					// The last two bytes, the CRLF, are cut off before the line is matched.
					String statusLine = ByteUtil.getString(statusLineBuffer, 0, statusLineBuffer.length - 2);
					Matcher matcher;
					// The request pattern is tried first, and a line matching neither pattern is
					// rejected.
					if ((matcher = requestLinePattern.matcher(statusLine)).matches()) {
						this.requestFlag = true;
						this.requestInformation.setMethodName(matcher.group(1));
						this.requestInformation.setUri(matcher.group(2));
						this.requestInformation.setHttpVersion(matcher.group(3));
					} else if ((matcher = statusLinePattern.matcher(statusLine)).matches()) {
						this.requestFlag = false;
						this.responseInformation.setHttpVersion(matcher.group(1));
						this.responseInformation.setStatusCode(Integer.parseInt(matcher.group(2)));
						this.responseInformation.setReasonPhrase(matcher.group(3));
					} else {
						throw new HttpException(
							"CalveZa::Client",
							Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
							"受信したレスポンスが不正です。リクエストラインまたはステータスラインのフォーマットが不正です。");
					}
	
					this.headerLength = statusLineBuffer.length;
					this.state = ParseState.HEADER_PARSING;
				} else {
					continueFlag = false;
				}
				break;
			}
			case HEADER_PARSING: {
				// The search begins right after the status line. A null result means the blank
				// line has not arrived yet, and the state stays HEADER_PARSING.
				byte[] headerBuffer = findHeaderEnd(data, dataLength, this.headerLength);
				if (headerBuffer != null) {
					this.headers = parseHeaders(headerBuffer);

					if (this.requestFlag) {
						this.requestInformation.setHeaderInfomation(this.headers);
					} else {
						this.responseInformation.setHeaderInfomation(this.headers);
					}
					
					this.contentLength = parseContentLength(this.headers);
					// The body starts after the status line and the whole header block, including
					// its terminating blank line.
					this.bodyOffset = this.headerLength + headerBuffer.length;
					// This check rejects any length whose sum with bodyOffset would overflow an
					// int. With bodyOffset 100, any content-length above Integer.MAX_VALUE - 100
					// throws, and 50 gives messageLength 150.
					if (this.contentLength > Integer.MAX_VALUE - this.bodyOffset) {
						throw new HttpException(
							"CalveZa::Client",
							Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
							"受信したレスポンスが不正です。content-lengthの値が大きすぎます。");
					}
					this.messageLength = this.bodyOffset + this.contentLength;
	
					this.state = ParseState.PREPARE_BODY_PARSE;
				} else {
					continueFlag = false;
				}
				break;
			}
	
			case PREPARE_BODY_PARSE: {
				// The parser waits until the buffer holds the entire message, and bytes beyond it
				// belong to the next message.
				if (dataLength >= this.messageLength) {
					this.state = ParseState.BODY_DATA_PARSING;
				} else {
					continueFlag = false;
				}
				break;
			}
	
			case BODY_DATA_PARSING: {
				byte[] bodyBuffer = ByteUtil.wrap(data, bodyOffset, contentLength);
	
				String boundary = null;
				String contentType;
				if ((contentType = this.headers.get("content-type")) != null) {
					if (contentType.contains("multipart/form-data")) {
						// Exactly one "boundary=" is required, and the boundary ends at the first
						// space or semicolon; quotes around it are dropped.
						String[] contentTypeParts = contentType.split("boundary=", 0);
						if (contentTypeParts.length != 2) {
							throw new HttpException(
									"CalveZa::Client",
									Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
									"受信したレスポンスが不正です。content-typeに\"multipart/form-data\"が指定されていますが、バウンダリが存在しない、または不正です。");
						}
	
						// For the value 'multipart/form-data; boundary="ab"; x', the split leaves
						// '"ab"; x', cutting at the semicolon leaves '"ab"', and removing the
						// quotes gives ab, so parts are separated by "--ab".
						boundary = contentTypeParts[1].split("[ ;]")[0].replace("\"", "");
					}
				}
	
				if (boundary != null) {
					List<byte[]> bodyList = ByteUtil.split(
						bodyBuffer,
						ByteUtil.bindBytes(ByteUtil.getBytes("--"),
						ByteUtil.getBytes(boundary)));
	
					// After splitting on "--boundary", the trimmed last piece must be exactly
					// "--", which is what the closing delimiter "--ab--" leaves.
					byte[] endBuffer = ByteUtil.trim(bodyList.get(bodyList.size() - 1));
					
					if(!ByteUtil.isEqual(endBuffer, ByteUtil.getBytes("--"))){
						throw new HttpException(
								"CalveZa::Client",
								Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
								"受信したレスポンスが不正です。bodyの終端が\"--\"で終了していません。");
					}

					bodyList.remove(bodyList.size() - 1);
					// A body that begins with the delimiter yields an empty first piece, and that
					// piece is dropped.
					if (bodyList.get(0).length == 0) {
						bodyList.remove(0);
					}
	
					List<byte[]> bodyPartList = new ArrayList<byte[]>();
					for (byte[] bodyPart : bodyList) {
						// The first two bytes of each part, the line break after its delimiter,
						// are skipped before the part is parsed.
						bodyPartList.add(ByteUtil.wrap(bodyPart, 2, bodyPart.length - 2));
					}
	
					this.parseBodyParts(bodyPartList);
				}
	
				state = ParseState.COMPLETED;
				break;
			}
			
			case COMPLETED: {
				continueFlag = false;
				break;
			}
			}
		}

		// The result is true only when this call or an earlier one reached COMPLETED.
		if (state == ParseState.COMPLETED) completed = true;

		return completed;
	}

	private static byte[] findHeaderEnd(byte[] data, final int dataLength, final int headerOffset) {
		byte[] headerEnd = null;
		// No header fields: the block is just the blank line, returned as the 2-byte CRLF, even
		// when the body holds a blank line of its own.
		if (dataLength - headerOffset >= 2
			&& (data[headerOffset] == '\r' && data[headerOffset + 1] == '\n')) {
			headerEnd = "\r\n".getBytes();
		} else {
			// The block found here ends with CRLF CRLF, and parseHeaders strips those four bytes.
			int length = ByteUtil.lengthOf(data, headerOffset, dataLength, ByteUtil.getBytes("\r\n\r\n"));
			if (length > 0) {
				headerEnd = ByteUtil.wrap(data, headerOffset, length);
			}
		}
		return headerEnd;
	}

	private static Map<String, String> parseHeaders(byte[] headerBuffer)
		throws HttpException
	{
		Map<String, String> headers = new HashMap<String, String>();
		// A 2-byte block is the bare blank line, so no header fields are present and an empty map
		// is returned.
		if (headerBuffer.length > 2) {
			String headerString = ByteUtil.getString(headerBuffer, 0,headerBuffer.length - 4);
			for (String headerLine : headerString.split("\r\n", 0)) {
				// The line is split only at its first colon, so "host: a:80" keeps "a:80" as the
				// value, and a line with no colon throws.
				String[] headerParts = headerLine.split(":", 2);

				if (headerParts.length != 2) {
					throw new HttpException(
						"CalveZa::Client",
						Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
						"受信したレスポンスが不正です。ヘッダ名と値の区切り文字が存在しせん。");
				}

				/* 「項目名：値」の扱い,*/
				String headerName = headerParts[0].trim().toLowerCase();
				String headerValue = headerParts[1].trim();
				/* ヘッダに項目名が存在しない場合はエラー */
				if (headerName.length() == 0)
				{
					throw new HttpException (
						"CalveZa::Client",
						Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
						"受信したレスポンスが不正です。ヘッダ名が空白です。");
				}
				/* 「項目名：値」のヘッダ行に同じ項目名が複数存在する場合は最初に書かれた値を優先とする。 */ 
				if (!headers.containsKey(headerName)) {
					headers.put(headerName, headerValue);
				}
			}
		}
		return headers;
	}

	private static int parseContentLength(Map<String, String> headers)
		throws HttpException {
		// A missing content-length means zero, so the message ends right after its headers. A
		// non-numeric or negative value throws.
		int contentLength = 0;

		String contentLengthString;
		if ((contentLengthString = headers.get("content-length")) != null) {
			try{
				contentLength = Integer.parseInt(contentLengthString);
			}catch (Exception e){
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
					"受信したレスポンスが不正です。content-lengthの値に数値以外の文字が存在します。");
			}
			if (contentLength < 0) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
					"受信したレスポンスが不正です。content-lengthの値が負の数です。");
			}
		}
		return contentLength;
	}

	private void parseBodyParts(List<byte[]> bodyPartList)
		throws HttpException
	{
		for (byte[] bodyPart : bodyPartList) 
		{
			// Each part must have its own header block. Its lowercased headers are looked up the
			// same way as the outer ones.
			byte[] bodyHeader = findHeaderEnd(bodyPart, bodyPart.length, 0);
			if (bodyHeader == null)
			{
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
					"受信したレスポンスが不正です。マルチパート電文のヘッダ部とボディ部の区切りが存在しません。");
			}
			Map<String, String> bodyHeaders = parseHeaders(bodyHeader);

			int bodyLength = parseContentLength(bodyHeaders);
	
			// Every byte after the part's header block counts as the body. With content-length 10
			// the part must hold 12 bytes, and all 12, trailing CRLF included, are stored.
			byte[] bodyData = ByteUtil.wrap(bodyPart, bodyHeader.length, bodyPart.length - bodyHeader.length);
			/* ボディ部は末尾の改行(2バイト)を含む */
			if (bodyData.length != (bodyLength + 2)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
					"受信したレスポンスが不正です。マルチパート電文のcontent-lengthと実際のbodyのサイズに相違があります。");
			}
	
			BodyPartInformation bpi = new BodyPartInformation();
			bpi.setHeaderInfomation(bodyHeaders);
			bpi.setBody(bodyData);
	
			// Parts are added to whichever information object the first line chose, in the order
			// they appear in the body.
			if (this.requestFlag) {
				this.requestInformation.addBodyPartInfomation(bpi);
			} else {
				this.responseInformation.addBodyPartInfomation(bpi);
			}
		}
	}

	public boolean isRequest() {
		return this.requestFlag;
	}

	public RequestInformation getRequestInfomation() {
		return this.requestInformation;
	}

	public ResponseInformation getResponseInfomation() {
		return this.responseInformation;
	}

	public int getMessageLength() {
		return this.messageLength;
	}


}
