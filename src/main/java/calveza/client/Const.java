/*
 * Holds the string constants of the request and notification protocol: request Kind values written
 * as "Object::Method", XML element names for arguments, responses and recognition results, HTTP
 * status lines and handling labels, plus CRLF and UTF-8 for text encoding. TIMER_OFF uses
 * Long.MAX_VALUE as the marker for a disabled timeout. The nested KIND enum records whether an
 * error came from receiving, from sending or from somewhere else.
 */
package calveza.client;

/**
 * 定数クラス
 */
public class Const {

    /**
     * <b>内部ライブラリ用</b><br>
     * 内部ライブラリ用定数.<br>
     * <br>
     * 改行コードの定数表現。
     */
    public static final String CRLF = "\r\n";

    /**
     * <b>内部ライブラリ用</b><br>
     * 内部ライブラリ用定数.<br>
     * <br>
     * 文字コードの定数表現。
     */
    public static final String ENCODE = "UTF-8";

    // 時間の定数
    // タイムアウト制御が無効であることを示す時間の定数
    public static final long TIMER_OFF = Long.MAX_VALUE;

    /**
     * <b>内部ライブラリ用</b><br>
     * 内部ライブラリ用定数.<br>
     * <br>
     * RequestのKindで使用される定数。「認識リソースの生成」の要求を示す。
     */
    public static final String KIND_CREATE_RECOGNIZER = "CreateRecognizer";

    // 「音声認識の依頼」で使用される定数
    public static final String KIND_REC_LOAD_ACOUSTIC = "Recognizer::LoadAcousticModel_2";
    /**
     * Kinds ending in _LOCAL end in _2 and kinds ending in _REMOTE end in _1; the unsuffixed kind
     * has the same value as the _LOCAL one, so a request built from either carries an identical
     * Kind string.
     */
    public static final String KIND_REC_LOAD_ACOUSTIC_LOCAL = "Recognizer::LoadAcousticModel_2";
    public static final String KIND_REC_LOAD_ACOUSTIC_REMOTE = "Recognizer::LoadAcousticModel_1";
    /**
     * Language model loading uses the same _2/_1 split, and KIND_REC_LOAD_LANG equals the _LOCAL
     * value.
     */
    public static final String KIND_REC_LOAD_LANG = "Recognizer::LoadLanguageModel_2";
    public static final String KIND_REC_LOAD_LANG_LOCAL = "Recognizer::LoadLanguageModel_2";
    public static final String KIND_REC_LOAD_LANG_REMOTE = "Recognizer::LoadLanguageModel_1";
    /**
     * Grammar loading follows the same pattern, and KIND_REC_LOAD_GRAMMAR equals the _LOCAL value.
     */
    public static final String KIND_REC_LOAD_GRAMMAR = "Recognizer::LoadGrammar_2";
    public static final String KIND_REC_LOAD_GRAMMAR_LOCAL = "Recognizer::LoadGrammar_2";
    public static final String KIND_REC_LOAD_GRAMMAR_REMOTE = "Recognizer::LoadGrammar_1";
    public static final String KIND_REC_GET_WAVEFORM = "Recognizer::GetWaveform";
    public static final String KIND_REC_SET_PARAM = "Recognizer::SetParameter";
    public static final String KIND_REC_GET_PARAM = "Recognizer::GetParameter";
    public static final String KIND_REC_RECOGNIZE = "Recognizer::Recognize";
    public static final String KIND_REC_RECORD = "Recognizer::Record";
    public static final String KIND_REC_PUSH_SPEECH = "Recognizer::PushSpeech";
    public static final String KIND_REC_PUSH_FEATURE_PARAMETER = "Recognizer::PushFeatureParameter";
    public static final String KIND_REC_ASYNC_COMPLETE = "Recognizer::AsyncComplete";
    public static final String KIND_REC_ABORT = "Recognizer::Abort";
    public static final String KIND_REC_RESUME = "Recognizer::Resume";
    public static final String KIND_REC_RELEASE = "Recognizer::Release";
    public static final String KIND_REC_GET_ANALYZE_PARAMETER = "Recognizer::GetAnalyzeParameter";

    /**
     * Each Model subclass passes its release kind to Model.destroy(kind); AcousticModel and
     * LanguageModel use these two.
     */
    public static final String KIND_ACOUSTIC_RELEASE = "AcousticModel::Release";
    public static final String KIND_LANG_RELEASE = "LanguageModel::Release";

    /**
     * Grammar::SetModels carries two Target arguments, acoustic model first and language model
     * second, as built in Grammar.setModels.
     */
    public static final String KIND_GRAMMAR_SET_MODELS = "Grammar::SetModels";
    public static final String KIND_GRAMMAR_ACTIVATE = "Grammar::Activate";
    public static final String KIND_GRAMMAR_DEACTIVATE = "Grammar::Deactivate";
    public static final String KIND_GRAMMAR_SET_ACOUSTIC_PARAM = "Grammar::SetAcousticParameter";
    /**
     * Used by Grammar.destroy.
     */
    public static final String KIND_GRAMMAR_RELEASE = "Grammar::Release";

    // サーバーからの通知を受け取る際に使用される定数
    public static final String KIND_REC_LISTENER_ERROR = "RecognizerListener::Error";
    /**
     * Recognizer notifications share the RecognizerListener:: prefix, and grammar notifications
     * share the GrammarListener:: prefix.
     */
    public static final String KIND_REC_LISTENER_SENTENCE_END = "RecognizerListener::SentenceEnd";
    public static final String KIND_REC_LISTENER_COMPLETED = "RecognizerListener::Completed";

    public static final String KIND_GRAMMAR_LISTENER_START_POINT = "GrammarListener::StartPoint";
    public static final String KIND_GRAMMAR_LISTENER_END_POINT = "GrammarListener::EndPoint";
    public static final String KIND_GRAMMAR_LISTENER_TEMP_POINT = "GrammarListener::TempPoint";

    /**
     * <b>内部ライブラリ用</b><br>
     * 内部ライブラリ用定数.<br>
     * <br>
     * RequestなどのArgumentListのXML要素名に使用する定数。
     */
    public static final String TAG_ARGUMENT_LIST = "ArgumentList";
    /**
     * A Target element nests a Kind child and an Id child, which is how Grammar.setModels builds
     * it.
     */
    public static final String TAG_TARGET = "Target";
    public static final String TAG_KIND = "Kind";
    public static final String TAG_ID = "Id";
    /**
     * Scalar argument elements are named after their type; Grammar.setAcousticParameter sends one
     * Integer and one String.
     */
    public static final String TAG_VALUE = "Value";
    public static final String TAG_STRING = "String";
    public static final String TAG_INTEGER = "Integer";
    public static final String TAG_DOUBLE = "Double";
    public static final String TAG_SIZE = "Size";
    public static final String TAG_BINARY_DATA_OFFSET = "BinaryDataOffset";

    public static final String TAG_REQUEST = "Request";
    public static final String TAG_NOTIFICATION = "Notification";
    public static final String TAG_NOTIFICATION_MAP = "NotificationMap";
    public static final String TAG_RESPONSE = "Response";
    public static final String TAG_RESPONSEMAP = "ResponseMap";
    public static final String TAG_SUCCESS = "Success";
    public static final String TAG_EXCEPTION = "Exception";
    public static final String TAG_TYPE = "Type";
    public static final String TAG_ERRNO = "Errno";
    public static final String TAG_ERRMSG = "Errmsg";

    /**
     * ModelGroup looks for an Nbest element inside each entry's ArgumentList.
     */
    public static final String TAG_NBEST = "Nbest";
    public static final String TAG_SENTENCE = "Sentence";
    public static final String TAG_WORD = "Word";
    public static final String TAG_SCORE = "Score";
    public static final String TAG_PHONEME = "Phoneme";
    public static final String TAG_LABEL = "Label";
    public static final String TAG_START_POINT = "StartPoint";
    public static final String TAG_END_POINT = "EndPoint";
    public static final String TAG_ENTRY = "Entry";
    public static final String TAG_KEY = "Key";

    // Success要素の値がこれであれば成功
    public static final String RESULT_IS_SUCCESS = "1";

    /**
     * <b>内部ライブラリ用</b><br>
     * 内部ライブラリ用定数.<br>
     * <br>
     * HTTPの定数
     */
    public static final String HTTP_STATUS_OK = "HTTP/1.0 200 OK";
    /**
     * These are complete status lines that include the protocol version, not bare status codes.
     */
    public static final String HTTP_STATUS_BAD_REQUEST = "HTTP/1.0 400 Bad Request";
    public static final String HTTP_STATUS_FORBIDDEN = "HTTP/1.0 403 Forbidden";
    /**
     * The HANDLING_ labels are plain strings; the close and send labels do not carry the HANDLING_
     * prefix that the receive and waiting-response labels carry.
     */
    public static final String HANDLING_CLOSE = "CONNECTION_CLOSED";
    public static final String HANDLING_TIMEOUT_SEND = "SEND_TIMEOUT";
    public static final String HANDLING_TIMEOUT_RECEIVE = "HANDLING_RECEIVE_TIMEOUT";
    public static final String HANDLING_TIMEOUT_WAITING_RESPONSE = "HANDLING_WAITING_RESPONSE_TIMEOUT";

    /**
     * 通信種類
     */
    public enum KIND {
        ERROR_KIND_RECEIVE,
        ERROR_KIND_SEND,
        ERROR_KIND_OTHER
    };

}
