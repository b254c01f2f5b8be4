package calveza.client.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 受信した電文を保持する情報。要求・応答の特化型の基となるクラス。
 *
 */
abstract public class TelegramInformation {
	/** HTTPバージョン */
	private String httpVersion;

	/** HTTPヘッダー情報 */
	private Map<String, String> headerInformation = null;

	/** BODY部のパート情報 */
	private List<BodyPartInformation> bodyPartInformationList = null;

	/**
	 * コンストラクタ
	 */
	protected TelegramInformation() {
		// Both collections start empty, so the getters return non-null values unless
		// setHeaderInfomation is given null.
		this.headerInformation      = new HashMap<String, String>();
		this.bodyPartInformationList = new ArrayList<BodyPartInformation>();
	}

	/**
	 * HTTPバージョン を取得する。
	 * 
	 * @return httpVersion
	 */
	public String getHttpVersion() {
		return this.httpVersion;
	}

	/**
	 * HTTPバージョン を設定する。
	 * 
	 * @param httpVersion HTTPバージョン
	 */
	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * HTTPヘッダー情報 のマップを取得する。
	 * 
	 * @return HTTPヘッダー情報 のマップ
	 */
	public Map<String, String> getHeaderInfomation() {
		return this.headerInformation;
	}

	/**
	 * HTTPヘッダー情報 を設定する。
	 * 
	 * @param headerInfo HTTPヘッダー情報 のマップ
	 */
	public void setHeaderInfomation(Map<String, String> headerInfo) {
		// The given map is kept by reference, not copied. A null map makes getHeaderValueOf throw
		// NullPointerException.
		this.headerInformation = headerInfo;
	}

	/**
	 *  マルチパート情報 のリストを取得する。
	 * 
	 * @return BODY部パート情報のリスト
	 */
	public List<BodyPartInformation> getBodyPartInfomationList() {
		// This returns the live list, so changes made through it are seen by this object.
		return this.bodyPartInformationList;
	}

	/**
	 * HTTPヘッダー情報から値を取得する。
	 * 
	 * @param key キー名
	 * @return 値
	 */
	public String getHeaderValueOf(String key) {
		// The HashMap lookup matches the key exactly, including case, and returns null when the
		// key is absent.
		return this.headerInformation.get(key);
	}

	/**
	 * BODY部パート情報を追加します。
	 * @param b BODY部パート情報
	 */
	public void addBodyPartInfomation(BodyPartInformation b) {
		this.bodyPartInformationList.add(b);
	}
}
