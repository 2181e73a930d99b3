/*
 * Console client that connects through TcpReceiver to the server address and port given as
 * arguments, then prints each reported call and any error or trace messages to standard output.
 * The constructor registers this object as the listener and opens the connection. The main thread
 * then only polls the shared terminated flag, which the connectionClosed callback sets to end the
 * program.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

import jp.belvovik.numberreceiver.NumberDisplayData;
import jp.belvovik.numberreceiver.TcpReceiver;
import jp.belvovik.numberreceiver.TcpReceiverException;
import jp.belvovik.numberreceiver.TcpReceiverListener;

public class Receiver implements TcpReceiverListener {

  /**
   * Both arguments are required. A non-numeric port, or a failure to connect, propagates out of
   * main.
   */
  public static void main(String[] args)
    throws UnknownHostException, IOException, UnsupportedEncodingException,
        InterruptedException, TcpReceiverException
  {
    // With fewer than two arguments, usage is printed and main returns without connecting;
    // arguments past the second are ignored.
    if(args.length < 2) {
      System.out.println("Usage: Receiver (サーバのアドレス/ホスト名) (サーバのポート番号)");
      System.out.println();
      System.out.println("例1）Receiver 127.0.0.1 9876");
      System.out.println("例2）Receiver localhost 9876");
      return;
    }
    
    Receiver receiver = new Receiver(args[0], Integer.parseInt(args[1]));
    // Polls every 100 ms until connectionClosed sets terminated, which is the only way the program
    // exits normally.
    while(!receiver.terminated) {
      Thread.sleep(100);
    }
  }

  /**
   * Volatile, so the polling loop in main sees the write made in connectionClosed, whichever
   * thread runs that callback.
   */
  private volatile boolean terminated = false;

  /**
   * Opens the connection immediately. Any failure propagates to main before the wait loop starts.
   */
  private Receiver(String serverAddr, int serverPort)
    throws UnknownHostException, IOException, UnsupportedEncodingException,
        InterruptedException, TcpReceiverException
  {
    TcpReceiver receiver = new TcpReceiver();
    // The listener is attached before open, so callbacks raised while or after connecting reach
    // this object.
    receiver.attachListener(this);
    receiver.setServerAddr(serverAddr);
    receiver.setServerPort(serverPort);
    System.out.println("サーバに接続します...");
    receiver.open();
    System.out.println("サーバ接続完了");
    System.out.println("boundAddr: " + receiver.getBoundAddr());
    System.out.println("boundPort: " + receiver.getBoundPort());
  }

  public void connectionClosed(TcpReceiver receiver) {
    System.out.println("接続切断されました。");
    terminated = true;
  }

  private void printNumberData(NumberDisplayData data) {
    // The date is printed for every type except 4 (no number). A type outside 0 to 5 prints the
    // date but no number line.
    if(data.getNumType() != NumberDisplayData.NT_NONUMBER) {
      // FULL style for both date and time, formatted in the default locale; the date's
      // milliseconds are copied into a java.util.Date because DateFormat formats Date values.
      DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
      Date date = new Date(data.getDate().getTimeInMillis());
      System.out.println("日時: " + dateTimeInstance.format(date));
    }

    switch(data.getNumType()) {
      case NumberDisplayData.NT_VALIDNUMBER:
        System.out.println("電話番号: [" + data.getNumber() + "]");
        break;
      case NumberDisplayData.NT_UNNOTIFY:
        System.out.println("電話番号: 非通知");
        break;
      case NumberDisplayData.NT_OUTOFRANGE:
        System.out.println("電話番号: 表示圏外");
        break;
      case NumberDisplayData.NT_PUBLICPHONE:
        System.out.println("電話番号: 公衆電話");
        break;
      case NumberDisplayData.NT_NONUMBER:
        System.out.println("電話番号: 電話番号なし");
        break;
      case NumberDisplayData.NT_ERROR:
        System.out.println("電話番号: エラー");
        break;
    }
  }

  public void phoneDetected(TcpReceiver receiver, NumberDisplayData data) {
    // Banner lines frame each call's printout, and a blank line then separates consecutive calls.
    System.out.println("******************* 電話着信 *******************");

    printNumberData(data);

    System.out.println("************************************************");
    System.out.println("");
  }

  public void receiverError(TcpReceiver receiver, String msg) {
    // Errors and traces also go to standard output, told apart only by their prefixes.
    System.out.println("[error] " + msg);
  }

  public void receiverTrace(TcpReceiver receiver, String msg) {
    System.out.println("[trace] " + msg);
  }

}
