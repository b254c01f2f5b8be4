/*
 * Holds one part of a multipart message: the part's header map and its raw body bytes, both stored
 * as given without copying.
 */
package calveza.client.http;

import java.util.Map;

/**
 * マルチパート電文の1パートの情報
 *
 */
public class BodyPartInformation {
	/** パートのヘッダー情報 */
	private Map<String, String> headerInformation;

	/** パートのBODY部 */
	private byte[] body;

	public void setHeaderInfomation(Map<String, String> headerInfo) {
		this.headerInformation = headerInfo;
	}

	public byte[] getBody() {
		return this.body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
