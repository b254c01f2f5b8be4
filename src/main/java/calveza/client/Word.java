/*
 * Holds one recognised word read from a response node: phoneme, label, score and start and end
 * points. When a non-empty rule map is given, the original label is kept as preLabel, and label
 * becomes "" unless the label, cut at its first ';', fully matches a "regex" pattern or equals a
 * "match" entry. PreLabel is then also included in toString and toXML.
 */
package calveza.client;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calveza.client.xml.Node;
import calveza.client.xml.NodeNotFoundException;

/**
 * 単語
 * 
 */
public class Word {

	/**
	 * Log tag for the match tracing in matchesLabel.
	 */
	private static final String TAG = Word.class.getSimpleName();
	// 音素
	private String phoneme;
	// 表記文字列
	private String label;

	// 単語のスコア
	private double score;
	// 開始時点
	private double startPoint;
	// 終了時点
	private double endPoint;

	// 変換前のラベルを保持しているか
	private boolean hasPreLabel = false;
	// 変換前のラベルを保持
	private String preLabel = null;

	/**
	 * コンストラクタ
	 * 
	 * @param xml レスポンス
	 */
	public Word(Node xml) throws CalveZaException {
		// A missing child node becomes a RESPONSE_NODE error. A NumberFormatException from
		// parseDouble is not caught here and propagates unchanged.
		try {
			phoneme = xml.get("Phoneme").getValue();
			label = xml.get("Label").getValue();
			score = Double.parseDouble(xml.get("Score").getValue());
			startPoint = Double.parseDouble(xml.get("StartPoint").getValue());
			endPoint = Double.parseDouble(xml.get("EndPoint").getValue());

		} catch (NodeNotFoundException e) {
			throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_RESPONSE_NODE, "受信したレスポンスに期待されたノードが存在しません。" + e.getMessage(), e);
		}
	}

	/**
	 * コンストラクター
	 * @param xml レスポンス
	 * @param ruleMap 置換対象ルール
	 * @throws CalveZaException
	 */
	public Word(Node xml, Map<String, List<String>> ruleMap) throws CalveZaException {
		try {
			// 一致ルールのマップが設定されていれば、変換前ラベルを保持する
			if(ruleMap != null && ruleMap.isEmpty() == false){
				hasPreLabel = true;
			}

			phoneme = xml.get("Phoneme").getValue();
			label = xml.get("Label").getValue();
			// 一致パターンとするラベルを指定した場合に、ラベルがパターンにマッチするかのチェック。
			// ミスマッチ時にはラベルは””とする。
			if(hasPreLabel){
				// 変換前ラベルを保持する
				preLabel = label;
				// The stored label stays unstripped when it matches. For example, with ruleMap
				// {"match": ["yes"]}, the label "yes;1" is tested as "yes", matches, and label
				// remains "yes;1". With the label "no;1", label becomes "".
				if(matchesLabel(preLabel, ruleMap) == false){
					label = "";
				}
			}
			score = Double.parseDouble(xml.get("Score").getValue());
			startPoint = Double.parseDouble(xml.get("StartPoint").getValue());
			endPoint = Double.parseDouble(xml.get("EndPoint").getValue());

		} catch (NodeNotFoundException e) {
			throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_RESPONSE_NODE, "受信したレスポンスに期待されたノードが存在しません。" + e.getMessage(), e);
		}
	}

	/**
	 * 音素を取得する。
	 * 
	 * @return 音素
	 */
	public String getPhoneme() {
		return phoneme;
	}

	/**
	 * 表記文字列を取得する。
	 * 
	 * @return 表記文字列
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * スコアを取得する。
	 * 
	 * @return スコア
	 */
	public double getScore() {
		return score;
	}

	/**
	 * 開始時点を取得する。
	 * 
	 * @return 開始時点
	 */
	public double getStartPoint() {
		return startPoint;
	}

	/**
	 * 終了時点を取得する。
	 * 
	 * @return 終了時点
	 */
	public double getEndPoint() {
		return endPoint;
	}
	/**
	 * 変換前ラベルを取得する。
	 * @return 変換前ラベル
	 */
	public String getPreLabel(){
		return preLabel;
	}

	/**
	 * 単語情報を文字列に変換する。
	 * 
	 * @return 単語情報の文字列
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("StartPoint=").append(this.startPoint).append(", ");
		sb.append("EndPoint=").append(this.endPoint).append(", ");
		if(this.hasPreLabel){
			sb.append("PreLabel=").append(this.preLabel).append(", ");
		}
		sb.append("Label=").append(this.label).append(", ");
		sb.append("Phoneme=").append(this.phoneme).append(", ");
		sb.append("Score=").append(this.score).append(", ");
		sb.append("]");

		return (sb.toString());
	}

	/**
	 * XML形式で単語情報を文字列に変換する。
	 * 
	 * @return 単語情報をXML形式の文字列に変換したもの
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Word>");
		sb.append("<StartPoint>").append(this.startPoint).append("</StartPoint>");
		sb.append("<EndPoint>").append(this.endPoint).append("</EndPoint>");
		if(this.hasPreLabel){
			sb.append("<PreLabel>").append(this.preLabel).append("</PreLabel>");
		}
		sb.append("<Label>").append(this.label).append("</Label>");
		sb.append("<Phoneme>").append((this.phoneme == null) ? "" : this.phoneme).append("</Phoneme>");
		sb.append("<Score>").append(this.score).append("</Score>");
		sb.append("</Word>");

		return (sb.toString());
	}

	/**
	 * Returns true if any "regex" pattern fully matches or any "match" entry equals the stripped
	 * label; both lists are checked with no early exit. A map with neither key matches nothing.
	 * Patterns are compiled on every call, and a PatternSyntaxException is not caught by the
	 * constructor.
	 */
	private static boolean matchesLabel(String label, Map<String, List<String>> ruleMap){
		boolean result = false;
		String replaced = null;

		if(label == null){
			return result;
		}
		// 文字列内の;以降は削除
		replaced = label.replaceAll(";.*", "");
		if(replaced.length() == 0){
			return result;
		}

		if(ruleMap.containsKey("regex")){
			List<String> patternList = ruleMap.get("regex");
			for(String pattern: patternList){
				Log.d(TAG, "label => " + replaced + ", pattern => " + pattern);
				Pattern p = Pattern.compile(pattern);
				Matcher matcher = p.matcher(replaced);
				// matches() requires the whole stripped label to fit the pattern, not just a
				// substring.
				if(matcher.matches()){
					Log.d(TAG,"match!!");
					result = true;
				}
			}
		}
		if(ruleMap.containsKey("match")){
			List<String> matchList = ruleMap.get("match");
			for(String match: matchList){
				Log.d(TAG, "label => " + replaced + ", match => " + match);
				// This comparison is exact and case-sensitive.
				if(replaced.equals(match)){
					Log.d(TAG,"match!!");
					result = true;
				}
			}
		}

		return result;
	}

}
