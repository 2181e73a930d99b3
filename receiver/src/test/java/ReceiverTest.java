/*
 * Runs Receiver.main as a console program against the peer and checks what it prints. System.out
 * is swapped for a UTF-8 buffer before each test and restored after. run sends the records as
 * calls, then ends the peer's output so Receiver sees the connection close and main returns. It
 * returns everything printed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReceiverTest {

  PrintStream systemOut = System.out;
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  Peer peer;

  @Before
  public void captureOutput() throws Exception {
    // Autoflush is on, and UTF-8 matches out.toString("UTF-8") for the Japanese messages.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    peer = new Peer();
  }

  @After
  public void restoreOutput() throws Exception {
    System.setOut(systemOut);
    peer.close();
  }

  // Runs Receiver against the peer, which sends these records as calls and then closes.
  String run(String... records) throws Exception {
    // Through a FutureTask, an exception in main comes back from get, and get's 10-second limit
    // bounds a main that never returns.
    FutureTask<Void> main = new FutureTask<Void>(new Callable<Void>() {
      public Void call() throws Exception {
        Receiver.main(new String[] { "127.0.0.1", "" + peer.server.getLocalPort() });
        return null;
      }
    });
    new Thread(main).start();
    peer.accept();
    // The calls go after the bound port is printed, as a server's calls come later than the connection.
    for(int i = 0; i < 100 && !out.toString("UTF-8").contains("boundPort: "); i++) Thread.sleep(100);
    for(String record : records) peer.call(record);
    // Half-closing the output ends the receiver's input stream while the socket stays open.
    peer.socket.shutdownOutput();
    main.get(10, TimeUnit.SECONDS);
    return out.toString("UTF-8");
  }

  @Test
  public void usageWithFewerThanTwoArguments() throws Exception {
    Receiver.main(new String[] { "127.0.0.1" });
    assertTrue(out.toString("UTF-8").startsWith("Usage: Receiver"));
  }

  @Test
  public void printsBoundAddressTraceAndErrorsAndEndsOnClose() throws Exception {
    // A record of only three fields is reported as a data error.
    String printed = run("0,2026,12");
    assertTrue(printed, printed.contains("boundAddr: 127.0.0.1\n"));
    assertTrue(printed, printed.contains("boundPort: " + peer.socket.getPort() + "\n"));
    assertTrue(printed, printed.contains("[error] 着信電話番号データエラー: 0,2026,12\n"));
    assertTrue(printed, printed.endsWith("[trace] サーバから接続切断されました。\n接続切断されました。\n"));
  }

  @Test
  public void printsEachCallByType() throws Exception {
    String printed = run("0,2026,12,17,4,9,5,0,0312345678", "0,2026,12,17,4,9,6,1,",
      "0,2026,12,17,4,9,7,2,", "0,2026,12,17,4,9,8,3,", "0,,,,,,,4,", "0,2026,12,17,4,9,9,5,");
    for(String number : new String[] { "[0312345678]", "非通知", "表示圏外", "公衆電話", "電話番号なし", "エラー" }) {
      assertTrue(number, printed.contains("電話番号: " + number + "\n"));
    }
    assertEquals(6, printed.split("電話着信").length - 1);
    // There are only five dates, because the type-4 record has empty date fields.
    assertEquals(5, printed.split("日時: ").length - 1);
    Date date = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 5).getTime();
    assertTrue(printed, printed.contains("日時: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(date)));
  }
}
