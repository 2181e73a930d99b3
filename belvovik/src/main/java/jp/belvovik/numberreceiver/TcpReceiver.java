/*
 * Client for a caller-ID server that speaks a line-based ASCII protocol over TCP. Configuration
 * setters work only while closed. open() connects and starts a TcpConnection thread, which reads
 * responses, sends NOP keep-alives and passes decoded incoming-call events to the listener.
 * readMemory and writeMemory send one command line from the caller's thread, poll a flag that the
 * reader thread sets through doCommandResponse, then check the echoed command and result headers.
 * Both threads share the active flag: close() clears it after stopping the thread, and
 * doImplicitClose() clears it when the connection ends on its own, which also ends any pending
 * command wait.
 */
package jp.belvovik.numberreceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belvovik.util.StringList;

public class TcpReceiver implements Serializable
{
	// 接続確立要求時の設定
	private String bindAddr = null;
	private int bindPort = 0;
	private String serverAddr = "127.0.0.1";
	private int serverPort = 9876;

	// キープアライブコマンドの送信間隔
	private int keepAliveInterval = 60;
	// キープアライブの応答待ちタイムアウト
	private int keepAliveResTimeout = 20;
	
	// ソケット（クライアント側）
	private transient Socket clientSock;

	// 接続確立中ならtrue
	private transient volatile boolean active = false;

	/**
	 * Reader thread for the current connection; each open() creates a new one.
	 */
	private transient TcpConnection tcpConnection = null;
	
	/**
	 * Both streams use the ASCII charset. The writer is used by caller threads and by the reader
	 * thread's keep-alive, hence the lock in writeCommandLine.
	 */
	private transient BufferedReader reader;
	private transient OutputStreamWriter writer;
	
	// リスナ
	private transient TcpReceiverListener listener = null;

	/**
	 * Set by the reader thread once a command response is stored in commandResponse, and cleared
	 * by each command method before it sends.
	 */
	private transient volatile boolean commandResponseEvent; 
	/**
	 * A single slot for the latest command response; the synchronized command methods keep at most
	 * one command outstanding per receiver.
	 */
	private transient TcpResponse commandResponse;
	
	/**
	 * Milliseconds that readMemory and writeMemory wait for a response, polled in 100 ms steps, so
	 * about 300 checks.
	 */
	private static int COMMAND_RESPONSE_TIMEOUT = 30000;	
	
	/**
	 * Each configuration setter goes through checkChanging, so it throws TNRERR_DONE_OPENED while
	 * connected; new values take effect on the next open().
	 */
	public void setBindAddr(String value)
		throws TcpReceiverException
	{
		checkChanging();
		bindAddr = value;
	}

	public String getBindAddr()
	{
		return bindAddr;
	}

	public void setBindPort(int value)
		throws TcpReceiverException
	{
		checkChanging();
		bindPort = value;
	}

	public int getBindPort()
	{
		return bindPort;
	}

	public void setServerAddr(String value)
		throws TcpReceiverException
	{
		checkChanging();
		serverAddr = value;
	}

	public String getServerAddr()
	{
		return serverAddr;
	}

	public void setServerPort(int value)
		throws TcpReceiverException
	{
		checkChanging();
		serverPort = value;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setKeepAliveInterval(int value)
		throws TcpReceiverException
	{
		checkChanging();
		keepAliveInterval = value;
	}

	public int getKeepAliveInterval()
	{
		return keepAliveInterval;
	}

	public void setKeepAliveResTimeout(int value)
		throws TcpReceiverException
	{
		checkChanging();
		keepAliveResTimeout = value;
	}

	public int getKeepAliveResTimeout()
	{
		return keepAliveResTimeout;
	}

	/**
	 * Only one listener is kept. Attaching replaces any earlier one, and like detaching it is
	 * refused while connected.
	 */
	public void attachListener(TcpReceiverListener aListener)
		throws TcpReceiverException
	{
		checkChanging();
		listener = aListener;
	}

	public void detachListener()
		throws TcpReceiverException
	{
		checkChanging();
		listener = null;
	}

	/**
	 * Does nothing when the requested state is already current; otherwise delegates to open() or
	 * close().
	 */
	public void setActive(boolean value)
		throws UnknownHostException,IOException,InterruptedException
	{
		if (active != value) {
			if (value) {
				open();
			}
			else {
				close();
			}
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public void open()
		throws UnknownHostException,IOException
	{
		// A second open() while connected is ignored rather than reconnecting.
		if (isActive()) return;
		
		// The default local binding is used only when both bind settings are unset; setting either
		// one selects the four-argument Socket constructor, where a null bindAddr binds any local
		// address.
		if (bindAddr == null && bindPort == 0) {
			clientSock = new Socket(InetAddress.getByName(serverAddr),serverPort);
		}
		else {
			clientSock = new Socket(InetAddress.getByName(serverAddr),serverPort,
				bindAddr == null ? null : InetAddress.getByName(bindAddr),bindPort);
		}
	
		// The 500 ms read timeout makes readLine in the reader thread throw InterruptedIOException
		// regularly, so its loop can check terminated and the keep-alive timers even when the
		// server is silent.
		clientSock.setSoTimeout(500);

		InputStream is = clientSock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is,"ASCII");
		reader = new BufferedReader(isr);

		OutputStream os = clientSock.getOutputStream();
		writer = new OutputStreamWriter(os, "ASCII");

		// Set before the thread starts, so that if the connection drops at once and
		// doImplicitClose clears the flag, it is not set back to true afterwards.
		active = true;

		tcpConnection = new TcpConnection(this);
		tcpConnection.start();
	}

	public void close()
		throws InterruptedException, IOException
	{
		if (!isActive()) return;

		// The thread notices the request within about one 500 ms read timeout. Because terminated
		// is set, it skips doImplicitClose, so the listener gets no connectionClosed for a
		// requested close.
		tcpConnection.terminate();
		
		// TcpConnection の終了を最大２秒待つ
		long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime < 2000) {
 			if (!tcpConnection.isAlive()) break;
			Thread.sleep(10);
		} 

		// After at most 2000 ms of waiting, the socket is closed whether or not the thread has
		// ended.
		clientSock.close();

		active = false;
	}

	/**
	 * Reports the local address chosen at connect time; this and getBoundPort throw
	 * TNRERR_DO_NOT_OPEN while closed.
	 */
	public String getBoundAddr()
		throws TcpReceiverException
	{
		checkActive();
		return clientSock.getLocalAddress().getHostAddress();
	}

	public int getBoundPort()
		throws TcpReceiverException
	{
		checkActive();

		return clientSock.getLocalPort();
	}

	private void checkChanging()
		throws TcpReceiverException
	{
		if (isActive()) {
			throw new TcpReceiverException("クローズしてから設定して下さい。",TcpReceiverException.TNRERR_DONE_OPENED);
		}	
	}

	private void checkActive()
		throws TcpReceiverException
	{
		if (!isActive()) {
			throw new TcpReceiverException("オープンしていません。",TcpReceiverException.TNRERR_DO_NOT_OPEN);
		}
	}

	/**
	 * Returns defValue for any text Integer.parseInt rejects; the command methods pass -1 and
	 * compare the result with their own arguments.
	 */
	private int strToIntDef(String s, int defValue)
	{
		try {
			return Integer.parseInt(s);
		}
		catch(Exception e) {
			return defValue;
		}
	}

	/**
	 * Sends READ adaptorIndex,addr and waits for the reader thread's response. The arguments go
	 * through String.valueOf first, so MessageFormat adds no digit grouping: addr 1000 is sent as
	 * 1000, not 1,000. The response is accepted only when its command is READ with exactly two
	 * parameters equal to the two arguments and its result header exists without error. A failed
	 * result throws with the server's own error code, and the first data line is decoded into the
	 * returned record.
	 */
	public synchronized NumberDisplayData readMemory(int adaptorIndex, int addr)
		throws TcpReceiverException,InterruptedException,IOException
	{
		checkActive();
		
		// Reset before sending, so that the wait below ends only on a response stored after this
		// point.
		commandResponseEvent = false;

		// 電話番号読み出しコマンドを送信
		Object[] arguments = { String.valueOf(adaptorIndex), String.valueOf(addr) };
		String commandLine = MessageFormat.format("READ {0},{1}", arguments);
		writeCommandLine(commandLine);

		long startTime = System.currentTimeMillis();
		// Polls every 100 ms and stops early when active drops, that is, when the reader thread
		// has ended the connection.
		while(System.currentTimeMillis() - startTime < COMMAND_RESPONSE_TIMEOUT && !commandResponseEvent && active) {
			Thread.sleep(100);
		} 
		// The disconnect check comes first, so a dropped connection is reported as
		// TNRERR_CLOSE_CONNECTION rather than as a timeout.
		if (!active) throw new TcpReceiverException("接続が切断されました。",TcpReceiverException.TNRERR_CLOSE_CONNECTION);
		if (!commandResponseEvent) {
			throw new TcpReceiverException("レスポンス待ちタイムアウト", TcpReceiverException.TNRERR_RESPONSE_TIMEOUT);
		}
		// コマンドレスポンスの内容をチェック（3 = READ コマンド）
		TcpResponse.CommandData commandData = commandResponse.getHeaders().decodeCommand();
		if (commandData.getCommand() != TcpResponse.TCMD_READ || commandData.getParams().size() != 2 ||
			strToIntDef(commandData.getParams().getItem(0),-1) != adaptorIndex || strToIntDef(commandData.getParams().getItem(1),-1) != addr) {
			throw new TcpReceiverException("コマンドとレスポンスが一致しません。(1)",
				TcpReceiverException.TNRERR_MISMATCH_RESPONSE);			
		}
		// A missing or erroneous result header gives a header error code. A failed result uses the
		// server's error code as the exception code.
		TcpResponse.ResultData resultData = commandResponse.getHeaders().decodeResult();
		if (!resultData.isExists() || resultData.isError()) {
			throw new TcpReceiverException("レスポンスヘッダエラー",TcpReceiverException.TNRERR_INCORRECT_RESPONSE_HEADER);			
		}
		else if (resultData.isFailed()) {
			throw new TcpReceiverException("メモリリードできません。(" + resultData.getErrorCode() + ")",
				resultData.getErrorCode());
		}

		if (commandResponse.getData().size() < 1) {
			throw new TcpReceiverException("レスポンスデータがありません。",TcpReceiverException.TNRERR_INCORRECT_RESPONSE_DATA);
		}

		// 電話番号/日時データの展開
		NumberDisplayData numberData = decodePhoneNumberStr(commandResponse.getData().getItem(0));
		if (numberData == null) {
			throw new TcpReceiverException("レスポンスデータが不正です。",TcpReceiverException.TNRERR_INCORRECT_RESPONSE_DATA);			
		}

		return numberData;
	}

	/**
	 * Sends WRITE with the number in quotes; for example, adaptor 2 and number 0312 give WRITE
	 * 2,"0312". The echo must be WRITE with two parameters, but only the adaptor index is compared
	 * with the argument, and no response data lines are read.
	 */
	public synchronized void writeMemory(int adaptorIndex, String number)
		throws TcpReceiverException,InterruptedException,IOException
	{
		checkActive();

		commandResponseEvent = false;
		
		// 電話番号書き込みコマンドを送信
		// １つ目のパラメータ：アダプタインデクス
		// ２つ目のパラメータ：電話番号
		Object[] arguments = { String.valueOf(adaptorIndex), number};
		String commandLine = MessageFormat.format("WRITE {0},\"{1}\"", arguments);
		writeCommandLine(commandLine);

		long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime < COMMAND_RESPONSE_TIMEOUT && !commandResponseEvent && active) {
			Thread.sleep(100);
		} 
		if (!active) throw new TcpReceiverException("接続が切断されました。",TcpReceiverException.TNRERR_CLOSE_CONNECTION);
		if (!commandResponseEvent) {
			throw new TcpReceiverException("レスポンス待ちタイムアウト", TcpReceiverException.TNRERR_RESPONSE_TIMEOUT);			
		}
		
		// コマンドレスポンスの内容をチェック（4 = WRITE コマンド）
		TcpResponse.CommandData commandData = commandResponse.getHeaders().decodeCommand();
		if (commandData.getCommand() != TcpResponse.TCMD_WRITE || commandData.getParams().size() != 2 ||
			strToIntDef(commandData.getParams().getItem(0),-1) != adaptorIndex) {
			throw new TcpReceiverException("コマンドとレスポンスが一致しません。(1)",
				TcpReceiverException.TNRERR_MISMATCH_RESPONSE);			
		}
		TcpResponse.ResultData resultData = commandResponse.getHeaders().decodeResult();
		if (!resultData.isExists() || resultData.isError()) {
			throw new TcpReceiverException("レスポンスヘッダエラー",TcpReceiverException.TNRERR_INCORRECT_RESPONSE_HEADER);			
		}
		else if (resultData.isFailed()) {
			throw new TcpReceiverException("メモリライトできません。(" + resultData.getErrorCode() + ")",
				resultData.getErrorCode());
		}
	}

	/**
	 * Lines end with CRLF and are flushed at once. The lock on writer stops a keep-alive NOP from
	 * the reader thread from interleaving with a command from a caller thread.
	 */
	private void writeCommandLine(String commandLine)
		throws IOException 
	{
		TRACE("コマンド送信: " + commandLine);
		synchronized(writer) {
			writer.write(commandLine + "\r\n");
			writer.flush();
		}
	}
	
	private String readLine()
		throws IOException
	{
		return reader.readLine();
	}

	/**
	 * TRACE and ERROR forward to the listener only when one is attached; otherwise the messages
	 * are dropped.
	 */
	private void TRACE(String msg)
	{
		if (listener != null) listener.receiverTrace(this,msg);
	}

	private void ERROR(String msg)
	{
		if (listener != null) listener.receiverError(this,msg);
	}

	/**
	 * Runs on the reader thread. It stores the response before setting the volatile flag, because
	 * the waiting method reads commandResponse as soon as it sees the flag.
	 */
	private void doCommandResponse(TcpResponse response)
	{
		TRACE("コマンドレスポンス受信: " + response.getHeaders().getHeader("COMMAND"));
		commandResponse = response;
		commandResponseEvent = true;
	}

	/**
	 * Expects exactly nine items from StringList's comma split: 0 adaptor index, 1 year, 2 month,
	 * 3 day, 5 hour, 6 minute, 7 number type and 8 number. Field 4 is not read and seconds are set
	 * to 0. The month is 1-based, so 3 becomes Calendar month 2. The date fields are parsed only
	 * when the type is not NT_NONUMBER. Any other item count, or any parsed field that is not an
	 * integer, returns null.
	 */
	private NumberDisplayData decodePhoneNumberStr(String s)
	{
		NumberDisplayData numberData = null;
		StringList params = new StringList();
		params.setCommaText(s);

		if (params.size() == 9) {
			numberData = new NumberDisplayData();

			try {
				numberData.setAdaptorIndex(Integer.parseInt(params.getItem(0)));
				numberData.setNumType(Integer.parseInt(params.getItem(7)));
				numberData.setNumber(params.getItem(8));
				if (numberData.getNumType() != NumberDisplayData.NT_NONUMBER) {
					Calendar date = new GregorianCalendar(
						Integer.parseInt(params.getItem(1)), // Year
						Integer.parseInt(params.getItem(2)) - 1, // Month
						Integer.parseInt(params.getItem(3)), // Day
						Integer.parseInt(params.getItem(5)), // Hour
						Integer.parseInt(params.getItem(6)), // Minute
						0); // Second
					numberData.setDate(date);
				}
			}
			catch(NumberFormatException e) {
				numberData = null;
			}
		}
		return numberData;
	}

	/**
	 * Runs on the reader thread. Only the OnPhoneDetect event is handled: its first data line is
	 * decoded and passed to phoneDetected. Unknown events, missing data and lines that fail to
	 * decode are reported through ERROR and dropped.
	 */
	private void doEventResponse(TcpResponse response)
	{
		// 2 = OnPhoneDetect イベント
		if (response.getHeaders().getEvent() != TcpResponse.TEVT_ONPHONEDETECT) {
			ERROR("未定義イベント： " + response.getHeaders().getHeader("EVENT"));			
		}
		else {
			if (response.getData().size() < 1) {
				ERROR("OnPhoneDetect イベントデータエラー");				
			}
			else {
				NumberDisplayData numberData = decodePhoneNumberStr(response.getData().getItem(0));
				if (numberData == null) {
					ERROR("着信電話番号データエラー: " + response.getData().getItem(0));					
				}
				else {
					TRACE("OnPhoneDetect イベント受信");
					if (listener != null) listener.phoneDetected(this, numberData);					
				}
			}
		}		
	}

	/**
	 * Called only by the reader thread when it ends without terminate(): the server closed the
	 * connection, the keep-alive reply timed out, or an exception occurred.
	 */
	private void doImplicitClose()
	{
		try {
			if (listener != null) listener.connectionClosed(this);
		}
		finally {
			// The finally block closes the socket and clears active even if the listener throws.
			try {
				clientSock.close();
			}
			catch(IOException e) {}
			active = false;
		}
	}

	/**
	 * One instance per open(). It parses incoming lines with the state constants below and hands
	 * each complete response to the receiver.
	 */
	private static class TcpConnection extends Thread {
		private final TcpReceiver receiver;
		/**
		 * Volatile because close() sets it from another thread.
		 */
		private volatile boolean terminated;

		/**
		 * A response is header lines, a blank line, data lines, then two blank lines. When a
		 * non-blank line follows the first closing blank, the error states skip input until two
		 * blank lines arrive in a row.
		 */
		private final static int RS_WAIT_HEADER = 0;
		private final static int RS_READ_HEADER = 1;
		private final static int RS_READ_DATA  = 2;
		private final static int RS_WAIT_DATA_TERMINATOR2 = 3;
		private final static int RS_DATA_TERMINATOR_ERROR = 4;
		private final static int RS_DATA_TERMINATOR_ERROR2 = 5;
		
		private TcpConnection(TcpReceiver receiver)
		{
			this.receiver = receiver;
			terminated = false;
		}

		public void terminate()
		{
			terminated = true;
		}

		public void run()
		{
			// Tracks only the last NOP sent by this thread, not commands sent by readMemory or
			// writeMemory.
			long lastCommandTime = System.currentTimeMillis();
			boolean waitResponse = false;
			int receiveState = RS_WAIT_HEADER;
			TcpResponse response = null;
			String s;
			
			try {
				while(!terminated) {
					// Intervals are in seconds. With the default 60, a NOP is sent once more than
					// 60000 ms have passed since the previous NOP or since the thread began.
					if (System.currentTimeMillis() - lastCommandTime > receiver.keepAliveInterval*1000L) {
						// キープアライブ用に NOP コマンドを送信する
						receiver.writeCommandLine("NOP");
						lastCommandTime = System.currentTimeMillis();
						waitResponse = true;
					}
					
					try {
						// Any received line clears waitResponse, not only the NOP reply. readLine
						// returns null when the server closes its end.
						while((s = receiver.readLine()) != null) {
							waitResponse = false;
							switch(receiveState) {
							// A blank first line means the response has no headers and goes
							// straight to data.
							case RS_WAIT_HEADER:
								response = new TcpResponse();
								if (s.length() == 0) {
									receiveState = RS_READ_DATA;
								}
								else {
									if (!response.getHeaders().addHeader(s)) {
										receiver.ERROR("ヘッダエラー: " + s);
									}
									receiveState = RS_READ_HEADER;
								}
								break;
								
							case RS_READ_HEADER:
								if (s.length() == 0) {
									receiveState = RS_READ_DATA;
								}
								else {
									if (!response.getHeaders().addHeader(s)) {
										receiver.ERROR("ヘッダエラー: " + s);
									}
								}									
								break;
								
							case RS_READ_DATA:
								if (s.length() == 0) {
									receiveState = RS_WAIT_DATA_TERMINATOR2;
								}
								else {
									response.getData().addItem(s);
								}
								break;
								
							// The second blank line completes the response. For example, the lines
							// H, blank, D, blank, blank give one header and one data item, then
							// dispatch. NOP replies are only traced, other commands go to the
							// waiting command method, and otherwise the response is treated as an
							// event.
							case RS_WAIT_DATA_TERMINATOR2:
								if (s.length() == 0) {
									// コマンドを処理する（2 = NOP、0 = なし）
									if (response.getHeaders().getCommand() == TcpResponse.TCMD_NOP) {
										receiver.TRACE("NOP コマンドレスポンス受信");
									}
									else if (response.getHeaders().getCommand() != TcpResponse.TCMD_NO_COMMAND) {
										receiver.doCommandResponse(response);
									}
									else if (response.getHeaders().getEvent() != TcpResponse.TEVT_NO_EVENT) {
										receiver.doEventResponse(response);
									}
									else {
										receiver.ERROR("レスポンスヘッダが不正です。");
									}
									
									receiveState = RS_WAIT_HEADER;
								}
								else {
									receiveState = RS_DATA_TERMINATOR_ERROR;
									receiver.ERROR("データ部ターミネータエラー: " + s);
								}
								break;
								
							// Stays here on non-blank lines until a blank one arrives.
							case RS_DATA_TERMINATOR_ERROR:
								if (s.length() == 0) {
									receiveState = RS_DATA_TERMINATOR_ERROR2;
									break;
								}
								break;
								
							// A second blank line in a row resynchronises; any other line goes
							// back to waiting for a blank.
							case RS_DATA_TERMINATOR_ERROR2:
								if (s.length() == 0) {
									receiveState = RS_WAIT_HEADER;
								}
								else {
									receiveState = RS_DATA_TERMINATOR_ERROR;
								}
								break;
								
							} // switch								
						} // while
	
						// ソケットが切断された
						receiver.TRACE("サーバから接続切断されました。");
						break;
					}
					catch(InterruptedIOException e) {
						// 受信タイムアウト発生時は何もしない
						if (waitResponse && System.currentTimeMillis() - lastCommandTime > receiver.keepAliveResTimeout*1000L) {
							// 応答待ちタイムアウトの場合はループを抜ける
							receiver.ERROR("受信タイムアウト");
							// With the defaults, this is reached when a NOP is outstanding and
							// more than 20000 ms have passed since it was sent. A silent server
							// with no outstanding NOP never triggers it.
							break;
						}							
					}
				}
			}
			catch (Exception e) {
				// Any I/O error, including a failed NOP write, ends the loop and is reported with
				// its message.
				receiver.ERROR(e.getMessage());
				receiver.TRACE("エラーによるスレッドの終了");
			}

			// Skipped after terminate(), so a requested close() neither calls connectionClosed nor
			// closes the socket here.
			if (!terminated) receiver.doImplicitClose();
		}
		
		
	}	
}
