/*
 * Lists the audio encodings a caller can select; toString gives each one's text form.
 */
package calveza.client;

/**
 * 音声符号化方式の種別
 * 
 */
public enum SpeechEncodeMode {
	/**
	 * 音声符号化方式を利用しない場合に使用。
	 */
	NONE_SPECIFY,
	
	/**
	 * 非圧縮コーデック
	 */
	RAW,

	/**
	 * ITU-T勧告G.722音声符号化方式
	 */
	G722,
	
	/**
	 * オープンソース音声符号化方式Speex
	 */
	Speex,
	
	/**
	 * オープンソース音声符号化方式Opus
	 */
	Opus;
	
	@Override
	public final String toString() {
		String str = null;
		
		if (this.equals(SpeechEncodeMode.RAW)) {
			// RAW is the only constant whose text differs from its name: it renders as "PCM".
			// Every other constant renders as its own name.
			str = "PCM";
			
		} else if (this.equals(SpeechEncodeMode.NONE_SPECIFY)) {
			str = "NONE_SPECIFY";
			
		} else if (this.equals(SpeechEncodeMode.G722)) {
			str = "G722";
			
		} else if (this.equals(SpeechEncodeMode.Speex)) {
			str = "Speex";
			
		} else if(this.equals(SpeechEncodeMode.Opus)) {
			str = "Opus";
		}

		return (str);
	}
}
