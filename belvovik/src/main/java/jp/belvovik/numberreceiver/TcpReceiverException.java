/*
 * A checked exception that carries an integer error code along with its message. TcpReceiver's own
 * checks throw codes from the 100 and 200 ranges, covering open/closed state, disconnection,
 * timeouts and bad responses. A failed server result is thrown with the code the server sent, so
 * getErrorCode may return values not defined as constants here.
 */
package jp.belvovik.numberreceiver;

public class TcpReceiverException extends java.lang.Exception
{
	/* ＴＮＲエラー番号 */
	public static final int TNRERR_NO_ERROR = 0;
	public static final int TNRERR_INCORRECT_PARAMS = 1;
	public static final int TNRERR_INVALID_ADAPTOR = 2;
	public static final int TNRERR_ADAPTOR_NOT_OPEN = 3;
	public static final int TNRERR_MEM_READ_ERROR	= 4;		/* メモリリードエラー */
	public static final int TNRERR_MEM_WRITE_ERROR = 5;

	public static final int TNRERR_ADMIN_PERM_REQUIRED = -1;
	public static final int TNRERR_UNDEFINED_COMMAND = -2;
	public static final int TNRERR_BE_SHUTTING_DOWN = -99;

	/* TcpNumberReceiver エラー */
	public static final int TNRERR_DO_NOT_OPEN = 100;
	public static final int TNRERR_DONE_OPENED = 101;			// オープンしているときに設定しようとした
	public static final int TNRERR_CLOSE_CONNECTION = 102;	// サーバから接続が切断された
	public static final int TNRERR_INCORRECT_BIND_ADDR = 103;
	public static final int TNRERR_CANNOT_SOCKET_CREATE = 104;
	public static final int TNRERR_INCORRECT_SERVER_ADDR = 105;
	public static final int TNRERR_CANNOT_CONNECT_SERVER = 106;

	public static final int TNRERR_RESPONSE_TIMEOUT = 200;
	public static final int TNRERR_INCORRECT_RESPONSE_HEADER = 201;
	public static final int TNRERR_MISMATCH_RESPONSE = 202;

	public static final int TNRERR_INCORRECT_RESPONSE_DATA = 203;
	public static final int TNRERR_INTERNAL_ERROR = 999;

	/**
	 * Set only by the constructor, which keeps any int it is given.
	 */
	private int errorCode;

	public TcpReceiverException(String msg, int aErrorCode)
	{
		super(msg);
		
		errorCode = aErrorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
