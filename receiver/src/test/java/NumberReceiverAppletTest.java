/*
 * Each test loads a fresh NumberReceiverApplet through a proxy host whose parameters come from the
 * params map, so tests change the map before load to vary init. Started applets connect to the
 * Peer. Results are read from applet fields, such as the log text and LED colour, and from the
 * shown queue of showDocument calls.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the applet's host: an AppletStub that answers the parameters below and whose
 * AppletContext records showDocument(url, target). Needs a display (xvfb-run).
 */
@SuppressWarnings("removal")
public class NumberReceiverAppletTest {

  Map<String, String> params = new HashMap<String, String>();
  BlockingQueue<String> shown = new LinkedBlockingQueue<String>();
  /**
   * One proxy implements both interfaces and returns itself as the context, so showDocument lands
   * in the same handler.
   */
  AppletStub host = (AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
    new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
      switch(method.getName()) {
        case "getParameter": return params.get(args[0]);
        case "getAppletContext": return proxy;
        case "showDocument": shown.add(args[0] + " " + args[1]); return null;
        default: return null;
      }
    });
  NumberReceiverApplet applet;
  Peer peer;

  @Before
  public void listen() throws Exception {
    peer = new Peer();
    params.put("serverPort", "" + peer.server.getLocalPort());
    params.put("debugMode", "true");
    params.put("requestURLFormat", "http://localhost/call?type={0}&number={1}");
    params.put("showDocTarget", "main");
  }

  @After
  public void close() throws Exception {
    // applet stays null when a test fails before load.
    if(applet != null) applet.stop();
    peer.close();
  }

  // A new applet as the host loads it: parameters, 350x250, then init.
  NumberReceiverApplet load() {
    applet = new NumberReceiverApplet();
    // The stub is set before init, which reads the parameters through it.
    applet.setStub(host);
    applet.setSize(350, 250);
    applet.init();
    return applet;
  }

  void startConnected() throws Exception {
    load().start();
    peer.accept();
  }

  String log() {
    return applet.logTextArea.getText();
  }

  // Waits until the log holds this text.
  void awaitLog(String text) throws InterruptedException {
    // Polls up to 100 times at 100 ms, about ten seconds, then fails showing the whole log.
    for(int i = 0; i < 100 && !log().contains(text); i++) Thread.sleep(100);
    assertTrue(log(), log().contains(text));
  }

  @Test
  public void initReadsParametersAndLaysOut() {
    // A non-numeric keepAliveInterval gives 0. The colour #336699 gives 51, 102 and 153 from 0x33,
    // 0x66 and 0x99.
    params.put("keepAliveInterval", "sixty");
    params.put("backColor", "#336699");
    load();
    assertEquals("127.0.0.1", applet.serverAddr);
    assertEquals(0, applet.keepAliveInterval);
    assertEquals(20, applet.keepAliveResTimeout);
    assertEquals("main", applet.showDocTarget);
    assertEquals(new Color(51, 102, 153), applet.backgroundPanel.getBackground());
    assertTrue(applet.logTextArea.isVisible() && applet.clearButton.isVisible());
    assertEquals(applet.titleLabel.getX() - 1, applet.borderLabel.getX());
    assertEquals(334, applet.logTextArea.getWidth());

    params.put("debugMode", "false");
    // A colour name is not taken, leaving white, and debugMode false hides the log and the clear
    // button.
    params.put("backColor", "blue");
    load();
    assertEquals(Color.white, applet.backgroundPanel.getBackground());
    assertFalse(applet.logTextArea.isVisible() || applet.clearButton.isVisible());
  }

  @Test
  public void startConnectsOrLogsTheFailure() throws Exception {
    startConnected();
    assertEquals(Color.green, applet.stateLedlabel.getForeground());
    assertTrue(log().endsWith("サーバに接続しました。\n"));
    applet.stop();

    // Nothing listens on loopback port 1, so the connection fails, the LED turns red and the
    // failure text is logged.
    params.put("serverPort", "1");
    load().start();
    assertEquals(Color.red, applet.stateLedlabel.getForeground());
    assertTrue(log().contains("Connection refused"));
  }

  @Test
  public void callShowsTheRequestURL() throws Exception {
    startConnected();
    // The URL format receives type 0 and the number, with its space encoded as "+", and the target
    // comes from showDocTarget.
    peer.call("0,2026,12,17,4,9,5,0,\"03 1234\"");
    assertEquals("http://localhost/call?type=0&number=03+1234 main", shown.poll(10, TimeUnit.SECONDS));
    assertTrue(log().contains("電話着信: [03 1234]\n"));
    applet.stop();

    // Without requestURLFormat the URL is empty, so only the URL error is logged and nothing is
    // shown.
    params.remove("requestURLFormat");
    startConnected();
    peer.call("0,2026,12,17,4,9,5,1,");
    awaitLog("URL: []\nno protocol: \n");
    assertTrue(log().contains("電話着信: 非通知\n"));
    assertNull(shown.poll());
  }

  @Test
  public void clearButtonEmptiesTheLog() {
    load().addLog("message");
    for(ActionListener listener : applet.clearButton.getActionListeners()) {
      listener.actionPerformed(new ActionEvent(applet.clearButton, ActionEvent.ACTION_PERFORMED, ""));
    }
    assertEquals("", log());
  }

  @Test
  public void stopAndServerCloseAreLogged() throws Exception {
    startConnected();
    assertEquals(8, applet.getParameterInfo().length);
    assertNotNull(applet.getAppletInfo());
    applet.stop();
    assertTrue(log().endsWith("サーバとの接続を切断しました。\n"));
    // End of stream shows that stop closed the applet's socket.
    assertEquals(-1, peer.socket.getInputStream().read());

    applet.start();
    peer.accept();
    // A close from the peer's side is noticed on the receiver's thread, hence awaitLog.
    peer.socket.close();
    awaitLog("サーバとの接続は切断されました。\n");
  }
}
