/*
 * Holds one recognised sentence built from a response node: its Word children in order and a
 * required Score. Each failure during parsing, whether a missing Score, an unparsable number or a
 * Word error, comes out as one invalid-response CalveZaException. toString and toXML render the
 * score followed by the words.
 */
package calveza.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calveza.client.xml.Node;

/**
 * 一文章
 * 
 */
public class Sentence {
	// 単語リスト
	private List<Word> wordList;
	// 文章のスコア
	private double score;

	// コンストラクタ
	protected Sentence(Node xml) throws CalveZaException {
		try {
			// 文章要素からWordノード、Scoreノードを取得
			List<Node> wordNodeList = xml.getChildren();
			wordList = new ArrayList<Word>();
			// Double.MIN_VALUE is the smallest positive double, not the most negative one. It
			// serves only as a marker that no Score child was seen. If several Score children
			// appear, the last one parsed is kept.
			score = Double.MIN_VALUE;

			for (Node n : wordNodeList) {
				if ("Word".equals(n.getTag())) {
					// Word要素を持ったWordクラス作成
					wordList.add(new Word(n));

				} else if ("Score".equals(n.getTag())) {
					// 認識結果スコアを設定
					score = Double.parseDouble(n.getValue());
				}
			}

			if (Double.MIN_VALUE == score) {
				// Score要素が存在しない場合
				throw new Exception("認識結果にScoreタグが含まれていません。");
			}

		} catch (Exception e) {
			// Word's own CalveZaException is wrapped as well, so its more specific errno survives
			// only as the cause.
			throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_INVALID_RESPONSE, "受信したレスポンスが不正です。" + e.getMessage(), e);
		}
	}
	/**
	 * コンストラクタ
	 * @param xml レスポンス
	 * @param ruleMap 置換対象ルール
	 * @throws CalveZaException
	 */
	protected Sentence(Node xml, Map<String, List<String>> ruleMap) throws CalveZaException {
		// Same parsing as the other constructor, but each Word also receives ruleMap so its label
		// can be filtered.
		try {
			// 文章要素からWordノード、Scoreノードを取得
			List<Node> wordNodeList = xml.getChildren();
			wordList = new ArrayList<Word>();
			score = Double.MIN_VALUE;

			for (Node n : wordNodeList) {
				if ("Word".equals(n.getTag())) {
					// Word要素を持ったWordクラス作成
					wordList.add(new Word(n, ruleMap));

				} else if ("Score".equals(n.getTag())) {
					// 認識結果スコアを設定
					score = Double.parseDouble(n.getValue());
				}
			}

			if (Double.MIN_VALUE == score) {
				// Score要素が存在しない場合
				throw new Exception("認識結果にScoreタグが含まれていません。");
			}

		} catch (Exception e) {
			throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_INVALID_RESPONSE, "受信したレスポンスが不正です。" + e.getMessage(), e);
		}
	}

	/**
	 * 単語リストを取得する。
	 * 
	 * @return 単語リスト
	 */
	public List<Word> getWordList() {
		return wordList;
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
	 * 文章情報を文字列に変換する。
	 * 
	 * @return 文章情報の文字列
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("Score=").append(this.score).append(", ");
		sb.append("WordList=").append(this.wordList);
		sb.append("]");

		return (sb.toString());
	}

	/**
	 * XML形式で文章情報を文字列に変換する。
	 * 
	 * @return 文章情報をXML形式の文字列に変換したもの
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Sentence>");
		// Score is written before the words, and words keep their parsed order.
		sb.append("<Score>").append(this.score).append("</Score>");

		for (Word word : this.wordList) {
			sb.append(word.toXML());
		}

		sb.append("</Sentence>");

		return (sb.toString());
	}
}
