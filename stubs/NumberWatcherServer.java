// Stand-in for the NumberWatcher server and the number display adaptor behind it, neither of which
// can be had here. It is not part of the product: it only lets Receiver, the applet and the library
// run. One adaptor, index 0, whose memory is a list of call records; each line typed on standard
// input, "<type> [<number>]", is an incoming call. The end of standard input ends the server.
//
//   java stubs/NumberWatcherServer.java [port]      (port 9876 when none is given)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class NumberWatcherServer {

  // アダプタ 0 のメモリ（アドレス 0 が最初に記憶された記録）
  private static final List<String> memory = new ArrayList<>();
  private static final List<Client> clients = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9876;
    ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("NumberWatcherServer stand-in listening on 127.0.0.1:" + serverSocket.getLocalPort());
    System.out.println("Type a call as <type> [<number>], for example: 0 0312345678");

    Thread acceptor = new Thread(() -> {
      try {
        while(true) {
          Client client = new Client(serverSocket.accept());
          synchronized(clients) { clients.add(client); }
          System.out.println("connected: " + client.name);
          client.start();
        }
      }
      catch(IOException e) {
        // サーバソケットが閉じられた
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while((line = in.readLine()) != null) {
      if(line.trim().isEmpty()) continue;
      String[] fields = line.trim().split("\\s+", 2);
      int type;
      try {
        type = Integer.parseInt(fields[0]);
      }
      catch(NumberFormatException e) {
        System.out.println("cannot read the call \"" + line + "\": type it as <type> [<number>]");
        continue;
      }
      String record = store(type, fields.length > 1 ? fields[1] : "");
      synchronized(clients) {
        for(Client client : clients) client.send("Event: OnPhoneDetect", record);
      }
    }

    System.out.println("end of input: closing every connection");
    serverSocket.close();
    synchronized(clients) {
      for(Client client : clients) client.close();
    }
  }

  // 現在日時で記録を作り、次のアドレスに記憶する
  private static String store(int type, String number) {
    LocalDateTime now = LocalDateTime.now();
    String record = String.join(",", "0", "" + now.getYear(), "" + now.getMonthValue(),
      "" + now.getDayOfMonth(), "" + now.getDayOfWeek().getValue(), "" + now.getHour(),
      "" + now.getMinute(), "" + type, quote(number));
    synchronized(memory) {
      memory.add(record);
    }
    return record;
  }

  // A field with a space, comma or quote is quoted, with its quotes doubled.
  private static String quote(String s) {
    if(s.indexOf(' ') == -1 && s.indexOf(',') == -1 && s.indexOf('"') == -1) return s;
    return '"' + s.replace("\"", "\"\"") + '"';
  }

  // Splits comma text: commas inside quotes are kept, and a doubled quote is one quote.
  private static List<String> splitParams(String s) {
    List<String> params = new ArrayList<>();
    StringBuilder item = new StringBuilder();
    boolean quoted = false;
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if(c == '"') {
        if(quoted && i + 1 < s.length() && s.charAt(i + 1) == '"') item.append(s.charAt(++i));
        else quoted = !quoted;
      }
      else if(c == ',' && !quoted) {
        params.add(item.toString().trim());
        item.setLength(0);
      }
      else item.append(c);
    }
    params.add(quoted ? item.toString() : item.toString().trim());
    return params;
  }

  private static boolean isNumber(String s) {
    try {
      Integer.parseInt(s);
      return true;
    }
    catch(NumberFormatException e) {
      return false;
    }
  }

  // One client connection, answered on its own thread.
  private static class Client extends Thread {
    final Socket socket;
    final String name;
    final Writer writer;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      this.name = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
      this.writer = new OutputStreamWriter(socket.getOutputStream(), "ASCII");
      setDaemon(true);
    }

    public void run() {
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
        String line;
        while((line = reader.readLine()) != null) answer(line);
      }
      catch(IOException e) {
        // 接続が切断された
      }
      synchronized(clients) { clients.remove(this); }
      close();
      System.out.println("disconnected: " + name);
    }

    private void answer(String line) {
      int space = line.indexOf(' ');
      String command = (space == -1 ? line : line.substring(0, space)).toUpperCase();
      List<String> params = splitParams(space == -1 ? "" : line.substring(space + 1));
      String header = "Command: " + line;

      if(command.equals("NOP")) {
        send(header + "\r\nResult: Succeeded", null);
      }
      else if(!command.equals("READ") && !command.equals("WRITE")) {
        send(header + "\r\nResult: Failed -2", null);
      }
      else if(params.size() != 2 || !isNumber(params.get(0)) || (command.equals("READ") && !isNumber(params.get(1)))) {
        send(header + "\r\nResult: Failed 1", null);
      }
      else if(Integer.parseInt(params.get(0)) != 0) {
        send(header + "\r\nResult: Failed 2", null);
      }
      else if(command.equals("WRITE")) {
        store(0, params.get(1));
        send(header + "\r\nResult: Succeeded", null);
      }
      else {
        int addr = Integer.parseInt(params.get(1));
        String record = null;
        synchronized(memory) {
          if(addr >= 0 && addr < memory.size()) record = memory.get(addr);
        }
        if(record == null) send(header + "\r\nResult: Failed 4", null);
        else send(header + "\r\nResult: Succeeded", record);
      }
    }

    // Header lines, a blank line, the data line if any, then two blank lines.
    synchronized void send(String headers, String data) {
      String message = headers + "\r\n\r\n" + (data == null ? "" : data + "\r\n") + "\r\n\r\n";
      try {
        writer.write(message);
        writer.flush();
        System.out.println("sent to " + name + ": " + message.trim().replaceAll("\\s*\r\n\\s*", " | "));
      }
      catch(IOException e) {
        System.out.println("cannot send to " + name + ": " + e.getMessage());
      }
    }

    void close() {
      try {
        socket.close();
      }
      catch(IOException e) {
        // 既に閉じている
      }
    }
  }
}
