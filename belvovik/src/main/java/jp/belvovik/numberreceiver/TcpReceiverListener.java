/*
 * Callbacks through which TcpReceiver reports decoded incoming calls, a connection lost without
 * close(), and trace and error messages.
 */
package jp.belvovik.numberreceiver;

public interface TcpReceiverListener
{
	// イベント
	void phoneDetected(TcpReceiver sender, NumberDisplayData numberData);

	// サーバから接続が切断された場合発生
	void connectionClosed(TcpReceiver sender);

	// トレースメッセージを受信
	void receiverTrace(TcpReceiver sender, String msg);

	// エラーメッセージを受信
	void receiverError(TcpReceiver sender, String msg);
	
}
