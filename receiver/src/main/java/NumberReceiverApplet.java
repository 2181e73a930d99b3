/*
 * Reads connection and display settings from applet parameters (or from system properties when
 * standalone), hands them to a TcpReceiver and registers itself as that receiver's listener. start
 * opens the connection and turns the status dot green, while stop closes it. When phoneDetected
 * reports a call, the applet logs the number type, fills requestURLFormat with the type and the
 * URL-encoded number, and asks the browser to show that URL in the configured frame. Log lines are
 * written only in debug mode, which is also the only mode where the log area and clear button stay
 * visible.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;

import jp.belvovik.numberreceiver.NumberDisplayData;
import jp.belvovik.numberreceiver.TcpReceiver;
import jp.belvovik.numberreceiver.TcpReceiverException;
import jp.belvovik.numberreceiver.TcpReceiverListener;

public class NumberReceiverApplet extends Applet implements TcpReceiverListener {

  String serverAddr;           // NumberWatcher サーバの IP アドレス
  int    serverPort;           // NumberWatcher サーバのポート番号
  int    keepAliveInterval;    // 接続継続のためのコマンドの送信間隔（秒）
  int    keepAliveResTimeout;  // 接続継続のためのレスポンスの受信タイムアウト（秒）
  String requestURLFormat;     // Web サーバへのリクエストのための URL フォーマット
  String showDocTarget;        // ドキュメント表示先の HTML フレーム名
  boolean debugMode;           // デバッグモード
  Color   backColor;           // アプレットの背景色

  TcpReceiver tcpReceiver;

  boolean isStandalone = false;
  Panel backgroundPanel = new Panel();
  GridLayout gridLayout1 = new GridLayout();
  Label borderLabel = new Label();
  Label stateLedlabel = new Label();
  TextArea logTextArea = new TextArea();
  Label titleLabel = new Label();
  Button clearButton = new Button();

  //Get a parameter value
  public String getParameter(String key, String def) {
    // Standalone runs read the JVM system property. Otherwise the applet parameter is used, and
    // def is returned when the parameter is absent.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  //Construct the applet
  public NumberReceiverApplet() {
  }

  //Initialize the applet
  static final String hexStr = "0123456789ABCDEF";

  public void init() {

    try { serverAddr = getParameter("serverAddr", "127.0.0.1"); }
    catch(Exception e) { e.printStackTrace(); }

    // Each parameter is read in its own try, so a bad value affects only that field. A non-numeric
    // port leaves serverPort at the int default of 0.
    try { serverPort = Integer.parseInt(getParameter("serverPort", "9876")); }
    catch(Exception e) { e.printStackTrace(); }

    try {
      keepAliveInterval = 
        Integer.parseInt(getParameter("keepAliveInterval", "60")); }
    catch(Exception e) { e.printStackTrace(); }

    try {
      keepAliveResTimeout = 
        Integer.parseInt(getParameter("keepAliveResTimeout", "20")); }
    catch(Exception e) { e.printStackTrace(); }

    try { requestURLFormat = getParameter("requestURLFormat", ""); }
    catch(Exception e) { e.printStackTrace(); }

    try { showDocTarget = getParameter("showDocTarget", "_blank"); }
    catch(Exception e) { e.printStackTrace(); }

    try { debugMode = Boolean.valueOf(getParameter("debugMode", "false"))
          .booleanValue(); }
    catch(Exception e) { e.printStackTrace(); }

    try {
      // Expects "#RRGGBB" and skips the leading character; for example "#3366cc" becomes
      // "#3366CC", giving r = 3*16+3 = 51, g = 6*16+6 = 102 and b = 12*16+12 = 204.
      String s = getParameter("backColor", "#ffffff").toUpperCase();
      int r = hexStr.indexOf(s.charAt(1)) * 16 + hexStr.indexOf(s.charAt(2));
      int g = hexStr.indexOf(s.charAt(3)) * 16 + hexStr.indexOf(s.charAt(4));
      int b = hexStr.indexOf(s.charAt(5)) * 16 + hexStr.indexOf(s.charAt(6));
      backColor = new Color(r, g, b);
    }
    catch(Exception e) { backColor = Color.white; }

    tcpReceiver = new TcpReceiver();

    // The listener is attached first. An exception from any setter skips the setters after it.
    try {
      tcpReceiver.attachListener(this);
      tcpReceiver.setServerAddr(serverAddr);
      tcpReceiver.setServerPort(serverPort);
      tcpReceiver.setKeepAliveInterval(keepAliveInterval);
      tcpReceiver.setKeepAliveResTimeout(keepAliveResTimeout);
    }
    catch(TcpReceiverException e) {}

    // Kept hidden while the components are built and resized, then shown again at the end of init.
    setVisible(false);
    
    try  {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    backgroundPanel.setBackground(backColor);
    stateLedlabel.setBackground(backColor);

    // Uses the 10-point font set in jbInit, so jbInit must run before this; the title is narrowed
    // to its text width plus 3 pixels.
    char[] data = titleLabel.getText().toCharArray();
    FontMetrics fm = titleLabel.getFontMetrics(titleLabel.getFont());
    int width = fm.charsWidth(data, 0, data.length);
    Dimension ts = titleLabel.getSize();
    ts.width = width + 3;
    titleLabel.setSize(ts);

    // The border label is one pixel larger than the title on every side, and because it is added
    // after the title it is drawn behind it as a frame.
    int siz = 1;
    Rectangle rect = titleLabel.getBounds();
    rect.x -= siz; rect.y -= siz; rect.width += siz * 2; rect.height += siz * 2;
    borderLabel.setBounds(rect);

    if(!debugMode) {
      clearButton.setVisible(false);
      logTextArea.setVisible(false);
    }
    else {
      // The log area spans the applet width minus 8 pixels on each side; for a 400x300 applet this
      // gives w = 384 and h = 300-68 = 232. Bounds are left unchanged when either size is not
      // positive.
      Dimension dm = getSize();
      int w = dm.width - 16;
      int h = dm.height - 44 - 16 - 8;
      if(w > 0 && h > 0) {
        logTextArea.setBounds(8, 60, w, h);
      }
    }
    
    setVisible(true);
  }

  //Component initialization
  private void jbInit() throws Exception  {
    // The default GridLayout has a single cell, so the panel fills the applet; the panel's null
    // layout keeps the setBounds positions below.
    this.setLayout(gridLayout1);
    backgroundPanel.setLayout(null);
    borderLabel.setBackground(new Color(51, 51, 153));
    borderLabel.setBounds(new Rectangle(24, 0, 173, 28));
    stateLedlabel.setForeground(Color.red);
    stateLedlabel.setText("●");
    stateLedlabel.setBounds(new Rectangle(233, 3, 16, 18));
    logTextArea.setBackground(Color.white);
    logTextArea.setBounds(new Rectangle(4, 62, 341, 181));
    titleLabel.setBackground(new Color(102, 102, 204));
    titleLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
    titleLabel.setForeground(Color.white);
    titleLabel.setText("NumberWatcher クライアントアプレット V0.10");
    titleLabel.setBounds(new Rectangle(3, 3, 226, 18));
    clearButton.setLabel("メッセージクリア");
    clearButton.setBounds(new Rectangle(4, 29, 131, 25));
    // Forwards clicks to clearButton_actionPerformed, which empties the log.
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearButton_actionPerformed(e);
      }
    });
    this.add(backgroundPanel, null);
    backgroundPanel.add(stateLedlabel, null);
    backgroundPanel.add(titleLabel, null);
    backgroundPanel.add(borderLabel, null);
    backgroundPanel.add(clearButton, null);
    backgroundPanel.add(logTextArea, null);

  }

  void clearButton_actionPerformed(ActionEvent e) {
    logTextArea.setText("");
  }

  //Start the applet
  public void start() {
    addLog("サーバに接続します...");
    // On success the dot turns green; any exception is logged with its message and the dot stays
    // or turns red.
    try {
      tcpReceiver.open();
      stateLedlabel.setForeground(Color.green);
      addLog("サーバに接続しました。");
    }
    catch(Exception e) {
      addLog(e.getMessage());
      stateLedlabel.setForeground(Color.red);
    }
  }

  //Stop the applet
  public void stop() {
    // Close failures are ignored, and the disconnect message is logged either way.
    try {
      tcpReceiver.close();
    }
    catch(InterruptedException e) {}
    catch(IOException e) {}
    addLog("サーバとの接続を切断しました。");
  }

  //Clean up resources
  public void destroy() {
  }

  //Get Applet information
  public String getAppletInfo() {
    return "Applet Information";
  }

  //Get parameter info
  public String[][] getParameterInfo() {

    // Each row holds the parameter name, its type and a description, matching the keys read in
    // init.
    String[][] pinfo = {
      {"serverAddr", "String", "NumberWatcher サーバの IP アドレス"},
      {"serverPort", "int", "NumberWatcher サーバのポート番号"},
      {"keepAliveInterval", "int", "接続継続のためのコマンドの送信間隔（秒）"},
      {"keepAliveResTimeout", "int", "接続継続のためのレスポンスの受信タイムアウト（秒）"},
      {"requestURLFormat", "String", "Web サーバへのリクエストのための URL フォーマット"},
      {"showDocTarget", "String", "ドキュメント表示先の HTML フレーム名"},
      {"debugMode", "boolean", "デバッグモード"},
      {"backColor", "String", "アプレットの背景色"},
    };
    
    return pinfo;
  }

  // ログメッセージ出力
  public synchronized void addLog(String msg) {
    if(debugMode) {
      logTextArea.append(msg + "\n");
    }
  }

  public void connectionClosed(TcpReceiver sender) {
    addLog("サーバとの接続は切断されました。");
  }

  public void phoneDetected(TcpReceiver sender, NumberDisplayData numberData) {
    switch(numberData.getNumType()) {
      case NumberDisplayData.NT_VALIDNUMBER:
        addLog("電話着信: [" + numberData.getNumber() + "]");
        break;
      case NumberDisplayData.NT_UNNOTIFY:
        addLog("電話着信: 非通知");
        break;
      case NumberDisplayData.NT_OUTOFRANGE:
        addLog("電話着信: 表示圏外");
        break;
      case NumberDisplayData.NT_PUBLICPHONE:
        addLog("電話着信: 公衆電話");
        break;
      case NumberDisplayData.NT_NONUMBER:
        addLog("電話着信: 電話番号なし");
        break;
      case NumberDisplayData.NT_ERROR:
        addLog("電話着信: エラー");
        break;
      default:
        addLog("電話着信: ???");
        break;
    }

    // Encodes the number for use in a query string, so for example a space becomes "+".
    String encodedNumber = URLEncoder.encode(numberData.getNumber());

    // In the format, {0} receives the number type and {1} the encoded number. MessageFormat treats
    // single quotes as escapes, and the empty default format yields an empty URL string.
    Object[] arguments = { numberData.getNumType(), encodedNumber };
    String urlStr = MessageFormat.format(requestURLFormat, arguments);

    addLog("URL: [" + urlStr + "]");

    try {
      URL url = new URL(urlStr);
      // Opens the URL in the showDocTarget frame; the default "_blank" opens a new window.
      getAppletContext().showDocument(url, showDocTarget);
    }
    catch(MalformedURLException e) {
      // Covers an empty format or one producing a string without a valid protocol.
      addLog(e.getMessage());
    }

  }

  public void receiverError(TcpReceiver sender, String msg) {
    // Prefixes are the only thing that distinguishes errors from traces in the shared log.
    addLog("[error] " + msg);
  }

  public void receiverTrace(TcpReceiver sender, String msg) {
    addLog("[trace] " + msg);
  }

}
