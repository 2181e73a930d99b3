/*
 * Holds a message made of case-insensitive name/value headers and a list of data strings, and
 * decodes the COMMAND, EVENT and RESULT headers into the integer constants declared here. Header
 * lines enter through Headers.addHeader, which splits at the first colon and stores the trimmed
 * value under the upper-cased name. decodeCommand, getEvent and decodeResult then read those
 * stored values, with command parameters expanded through StringList.setCommaText. Headers fills
 * the private fields of CommandData and ResultData directly, which nesting in one outer class
 * permits, so callers only read them through getters.
 */
package jp.belvovik.numberreceiver;

import java.util.Properties;

import jp.belvovik.util.StringList;

class TcpResponse {

    // コマンドなし（コマンドヘッダーがない場合）
    public static final int TCMD_NO_COMMAND = 0;
    // 未定義のコマンド（定数対応以外）
    public static final int TCMD_UNDEFINED = 1;
    // NOP（機能なし）
    public static final int TCMD_NOP = 2;
    // 電話番号読み出し
    public static final int TCMD_READ = 3;
    // 電話番号書き替え
    public static final int TCMD_WRITE = 4;

    // なし
    public static final int TEVT_NO_EVENT = 0;
    // 未定義のイベント（定数対応以外）
    public static final int TEVT_UNDEFINED = 1;
    // 電話検出
    public static final int TEVT_ONPHONEDETECT = 2;

    /**
     * Created once per response and never replaced, so header lines added through getHeaders all
     * land in this same instance.
     */
    private Headers headers = new Headers();
    private StringList data = new StringList();

    public Headers getHeaders() {
        return this.headers;
    }

    public StringList getData() {
        return this.data;
    }


    /**
     * Filled only by Headers.decodeCommand; params is null when no COMMAND header exists and an
     * empty list when the command has no parameters.
     */
    static class CommandData {
        // 0, TCMD_UNDEFINED, TCMD_NOP, TCMD_READ またはTCMD_WRITE
        private int command;
        // パラメータリスト（CommaText形式からStringListに展開）
        private StringList params;

        public int getCommand() {
            return this.command;
        }

        public StringList getParams() {
            return this.params;
        }
    }

    /**
     * Filled by Headers.decodeResult; when RESULT is absent, exists stays false and the other
     * fields keep their defaults (result false, errorCode 0), so isFailed returns true then as
     * well.
     */
    static class ResultData {
        private boolean result;  // true:成功, false:失敗
        private int errorCode;
        private boolean exists = false; // 対象ヘッダが存在する
        private boolean error = false; // ヘッダや内容が不正

        public boolean isSucceeded() {
            return this.result;
        }

        public boolean isFailed() {
            return !this.result;
        }

        public boolean isExists() {
            return this.exists;
        }

        public boolean isError() {
            return this.error;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

    }

    static class Headers {

        /* 仕様
            ・ヘッダ名の大文字・小文字は区別しない
            ・ヘッダ名とヘッダ値の先頭と末尾のスペースは無視される
         */

        Properties props = new Properties();

        /**
         * A repeated header name replaces the earlier value, since Properties keeps one value per
         * key.
         */
        private void  addHeader(String name, String value) {
            this.props.setProperty(name.toUpperCase(), value);
        }

        // ヘッダ行解析
        public boolean addHeader(String headerLine) {
            // Only the first colon splits, so the value may itself contain colons; for example
            // "Result: Failed 12" gives name "Result" and value "Failed 12".
            int nameLen = headerLine.indexOf(':');
            // まずヘッダー行にコロンがあるかチェック
            if (nameLen == -1) {
                // ないのでエラーヘッダーとみなして false
                return false;
            }
            String name = headerLine.substring(0, nameLen).trim();
            String value = headerLine.substring(nameLen + 1).trim();
            addHeader(name, value);

            return true;
        }

        public String getHeader(String name) {
            // Upper-casing the lookup key matches how addHeader stores names, giving
            // case-insensitive access; a missing header returns null.
            return this.props.getProperty(name.toUpperCase());
        }

        // 文字列であるコマンド名を対応する定数値に変換
        // 対応していないコマンドの場合はTCMD_UNDEFINED となる
        private int strToCommand(String commandStr) {
            String s = commandStr.toUpperCase();
            if (s.equals("NOP")) return TCMD_NOP;
            if (s.equals("READ")) return TCMD_READ;
            if (s.equals("WRITE")) return TCMD_WRITE;
            return TCMD_UNDEFINED;
        }

        // コマンド情報を取得するメソッド（パラメータは StringList に展開）
        public CommandData decodeCommand() {
            CommandData cmdData = new CommandData();

            String command = getHeader("COMMAND");
            // そもそもコマンドヘッダ自体が存在しない場合
            if (command == null) {
                cmdData.command = TCMD_NO_COMMAND;
                cmdData.params = null;
                return cmdData;
            }

            // コマンド境界スペースの検出
            int commandLen = command.indexOf (' ');
            // パラメータなしの場合
            if (commandLen == -1) {
                cmdData.command = strToCommand (command);
                cmdData.params = new StringList();
            }
            // パラメータあり
            else {
                // Stored values are already trimmed, so the first space ends the command word; for
                // example "READ 1,2" gives TCMD_READ with params ["1","2"].
                cmdData.command = strToCommand(command.substring(0, commandLen).trim());
                cmdData.params = new StringList();
                cmdData.params.setCommaText(command.substring(commandLen + 1).trim());
            }
            return cmdData;
        }

        public int getCommand() {
            // Reparses the COMMAND header on every call and discards the parameters.
            CommandData cmdData = decodeCommand();
            return cmdData.command;
        }

        // 文字列であるイベント名を対応する定数値に変換
        // 対応していないイベントの場合はTEVT_UNDEFINED となる
        public int getEvent()
        {
            String event = getHeader("EVENT");
            if (event==null) return TEVT_NO_EVENT;

            // The comparison ignores case, so "onphonedetect" also yields TEVT_ONPHONEDETECT.
            event = event.trim().toUpperCase();
            if (event.equals ("OnPhoneDetect".toUpperCase())) {
                return TEVT_ONPHONEDETECT;
            }

            return TEVT_UNDEFINED;
        }

        // 結果ヘッダ解析
        public ResultData decodeResult() {
            ResultData resultData = new ResultData();
            String result;
            String s;

            result = getHeader("RESULT");
            resultData.exists = (result!=null);

            if (!resultData.exists) return resultData;

            // 単語境界スペースの検出
            int resultLen = result.indexOf(' ');
            // パラメータなしの場合
            if (resultLen == -1) {
                s = result.trim().toUpperCase();
                if (s.equals("Succeeded".toUpperCase())) {
                    resultData.result = true;
                }
                else {
                    // A lone word other than Succeeded, including a bare "Failed" with no code, is
                    // flagged as an error while result stays false.
                    resultData.error = true;
                }
            }
            // パラメータありの場合（失敗時のみエラーコードあり）
            else {
                s = result.substring(0, resultLen).trim().toUpperCase();
                if (s.equals("Failed".toUpperCase())) {
                    resultData.result = false;
                    try {
                        // For "Failed 12", errorCode becomes 12; a non-numeric code such as
                        // "Failed x" sets error instead and leaves errorCode at 0.
                        resultData.errorCode = Integer.parseInt(result.substring(resultLen+1).trim());
                    }
                    catch (NumberFormatException e) {
                        resultData.error = true;
                    }
                }
                else {
                    resultData.error = true;
                }
            }

            return resultData;
        }

    }


}
