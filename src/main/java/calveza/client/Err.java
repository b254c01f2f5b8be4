/*
 * Defines the error numbers and Japanese messages the client reports, used together as the number
 * and text of a CalveZaException, as Grammar.setModels does with ENO_INTERNAL_ERROR. Each message
 * ends in a Japanese full stop, and that call appends its detail text directly after it.
 */
package calveza.client;

/**
 * Error numbers are grouped by thousands: 1000s invalid arguments, 2000 state, 3000s quasi-normal
 * outcomes, 4000s server, 5000s network, 6000s client, 7000 internal. Each ENO_ constant pairs
 * with the MSG_ constant of the same suffix. CALVEZA_CLIENT_ERR_TYPE is the type string that
 * tags these errors.
 */
public class Err {

    /**
     * CALVEZA CLIENTエラー種別.
     */
    public static final String CALVEZA_CLIENT_ERR_TYPE = "CalveZa::Client";

    /**
     * 引数不正エラー（サーバアドレスが指定されていない）
     */
    public static final int ENO_INVALID_PARAM_SERVER_ADDRESS = 1000;

    /**
     * 引数不正エラー（サーバポート番号が指定されていない、あるいは不正な値）
     */
    public static final int ENO_INVALID_PARAM_SERVER_PORT = 1001;

    /**
     * 引数不正エラー（完了待ちタイムアウト時間が不正な値）
     */
    public static final int ENO_INVALID_PARAM_COMPLETE_TIMEOUT = 1002;

    /**
     * 引数不正エラー（認識タイムアウト時間が不正な値）
     */
    public static final int ENO_INVALID_PARAM_RECOGNITION_TIMEOUT = 1003;

    /**
     * 引数不正エラー（音声区間タイムアウト時間が不正な値）
     */
    public static final int ENO_INVALID_PARAM_SENTENCE_TIMEOUT = 1004;

    /**
     * 引数不正エラー（vrVADEnvModeに指定されている値が不正）
     */
    public static final int ENO_INVALID_PARAM_VRVAD_ENV_MODE = 1005;

    /**
     * 引数不正エラー（UserIdの値が不正）
     */
    public static final int ENO_INVALID_PARAM_USER_ID = 1006;

    /**
     * 引数不正エラー（音声区間検出モデルが見つからない）
     */
    public static final int ENO_INVALID_PARAM_NOT_FOUND_MODEL = 1007;

    /**
     * 引数不正エラー（音声区間検出モデルが不正）
     */
    public static final int ENO_INVALID_PARAM_VRVAD_MODEL = 1008;

    /**
     * 引数不正エラー（UserAgentが指定されていない）
     */
    public static final int ENO_INVALID_PARAM_USER_AGENT = 1009;

    /**
     * 引数不正エラー（指定されているUserAgentが許可されていない）
     */
    public static final int ENO_INVALID_PARAM_USER_AGENT_DENY = 1010;

    /**
     * 引数不正エラー（その他の認識オプションが不正）
     */
    public static final int ENO_INVALID_PARAM_OTHER_RECOG_OPTION = 1011;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_INVALID_PARAM_SERVER_ADDRESS = "サーバアドレスが指定されていません。";
    /**
     * One port number covers both a missing port and an invalid value.
     */
    public static final String MSG_INVALID_PARAM_SERVER_PORT = "サーバポート番号が指定されていないか不正な値です。";
    /**
     * The 1002 message concerns the timeout for fetching a recognition result, 1003 the timeout
     * for speech input and 1004 the timeout for detecting a speech segment; each rejects an
     * invalid value.
     */
    public static final String MSG_INVALID_PARAM_COMPLETE_TIMEOUT = "認識結果取得タイムアウト時間が不正な値です。";
    public static final String MSG_INVALID_PARAM_RECOGNITION_TIMEOUT = "音声入力タイムアウト時間が不正な値です。";
    public static final String MSG_INVALID_PARAM_SENTENCE_TIMEOUT = "音声区間検出タイムアウト時間が不正な値です。";
    /**
     * The mode, user id and model messages describe rejected values; 1007 is for a detection model
     * that cannot be found, and 1008 is for one that is invalid.
     */
    public static final String MSG_INVALID_PARAM_VRVAD_ENV_MODE = "音声区間検出モード値が不正な値です。";
    public static final String MSG_INVALID_PARAM_USER_ID = "ユーザーIDが不正な値です。";
    public static final String MSG_INVALID_PARAM_NOT_FOUND_MODEL = "音声区間検出モデルが見つかりません。";
    public static final String MSG_INVALID_PARAM_VRVAD_MODEL = "音声区間検出モデルが不正です。";
    /**
     * UserAgent has two numbers: 1009 when none is given and 1010 when the given one is not
     * allowed.
     */
    public static final String MSG_INVALID_PARAM_USER_AGENT = "UserAgentが指定されていません。";
    public static final String MSG_INVALID_PARAM_USER_AGENT_DENY = "許可されていないUserAgentが指定されています。";
    /**
     * 1011 covers any other recognition option that fails validation.
     */
    public static final String MSG_INVALID_PARAM_OTHER_RECOG_OPTION = "その他の認識オプションが不正です。";

    /**
     * 状態エラー
     */
    public static final int ENO_INVALID_STATE_RECOGNITION = 2000;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_INVALID_STATE_RECOGNITION = "状態が不正です。";

    /**
     * 準正常エラー
     */
    public static final int ENO_QUASI_NORMAL_NOT_DETECT_START_POINT = 3000;
    /**
     * Quasi-normal numbers report outcomes rather than failures: no speech start point found
     * (3000), no end point found (3001), or recognition timing out (3002).
     */
    public static final int ENO_QUASI_NORMAL_NOT_DETECT_END_POINT = 3001;
    public static final int ENO_QUASI_NORMAL_COMPLETE_TIMEOUT = 3002;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_QUASI_NORMAL_NOT_DETECT_START_POINT = "音声区間の始端が検出できません。";
    public static final String MSG_QUASI_NORMAL_NOT_DETECT_END_POINT = "音声区間の終端が検出できません。";
    public static final String MSG_QUASI_NORMAL_COMPLETE_TIMEOUT = "音声認識処理がタイムアウトしました。";

    /**
     * サーバエラー
     */
    public static final int ENO_SERVER_ERROR_INVALID_RESPONSE = 4000;
    /**
     * Server numbers separate malformed messages (4000 for a response, 4002 for a request) from
     * well-formed ones that lack an expected node (4001 for a response, 4003 for a request); 4004
     * means the recognition server is in an abnormal state.
     */
    public static final int ENO_SERVER_ERROR_RESPONSE_NODE = 4001;
    public static final int ENO_SERVER_ERROR_INVALID_REQUEST = 4002;
    public static final int ENO_SERVER_ERROR_REQUEST_NODE = 4003;
    public static final int ENO_SERVER_ERROR_STATUS = 4004;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_SERVER_ERROR_INVALID_RESPONSE = "受信したレスポンスが不正です。";
    public static final String MSG_SERVER_ERROR_RESPONSE_NODE = "受信したレスポンスに期待されたノードが存在しません。";
    public static final String MSG_SERVER_ERROR_INVALID_REQUEST = "受信したリクエストが不正です。";
    public static final String MSG_SERVER_ERROR_REQUEST_NODE = "受信したリクエストに期待されたノードが存在しません。";
    public static final String MSG_SERVER_ERROR_STATUS = "音声認識サーバが異常な状態です。";

    /**
     * 通信エラー
     */
    public static final int ENO_NETWORK_ERROR_CONNECT = 5000;
    /**
     * Network numbers run from 5000 to 5006 in this order: connect, authentication, data transfer,
     * packet send, request timeout, response timeout and closed connection.
     */
    public static final int ENO_NETWORK_ERROR_AUTHENTICATION = 5001;
    public static final int ENO_NETWORK_ERROR_DATA_TRANSFER = 5002;
    public static final int ENO_NETWORK_ERROR_PACKET_SEND = 5003;
    /**
     * Request timeouts and response timeouts have separate numbers and separate messages.
     */
    public static final int ENO_NETWORK_ERROR_REQUEST_TIMEOUT = 5004;
    public static final int ENO_NETWORK_ERROR_RESPONSE_TIMEOUT = 5005;
    public static final int ENO_NETWORK_ERROR_CONNECTION_CLOSED = 5006;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_NETWORK_ERROR_CONNECT = "音声認識サーバに接続できません。";
    public static final String MSG_NETWORK_ERROR_AUTHENTICATION = "認証に失敗しました。";
    public static final String MSG_NETWORK_ERROR_DATA_TRANSFER = "通信で異常が発生しました。";
    public static final String MSG_NETWORK_ERROR_PACKET_SEND = "パケットの送信に失敗しました。";
    public static final String MSG_NETWORK_ERROR_REQUEST_TIMEOUT = "リクエストがタイムアウトしました。";
    public static final String MSG_NETWORK_ERROR_RESPONSE_TIMEOUT = "レスポンスがタイムアウトしました。";
    public static final String MSG_NETWORK_ERROR_CONNECTION_CLOSED = "コネクションが切断されました。";

    /**
     * クライアントエラー
     */
    public static final int ENO_CLIENT_ERROR_MIC_DEVICE_OPEN = 6000;
    /**
     * Client numbers cover opening the audio capture device, detecting speech segments and
     * encoding audio.
     */
    public static final int ENO_CLIENT_ERROR_VOICE_DETECT = 6001;
    public static final int ENO_CLIENT_ERROR_AUDIO_ENCODE = 6002;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_CLIENT_ERROR_MIC_DEVICE_OPEN = "音声キャプチャデバイスが開始できません。";
    /**
     * Each client message names the local processing step that failed.
     */
    public static final String MSG_CLIENT_ERROR_VOICE_DETECT = "音声区間検出処理でエラーが発生しました。";
    public static final String MSG_CLIENT_ERROR_AUDIO_ENCODE = "エンコード処理でエラーが発生しました。";

    /**
     * 内部エラー
     */
    public static final int ENO_INTERNAL_ERROR = 7000;

    /**
     * エラーメッセージ：格納するエラーメッセージの定義。
     */
    public static final String MSG_INTERNAL_ERROR = "内部エラーが発生しました。";
}
