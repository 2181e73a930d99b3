import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server's side of a test: a loopback listener on a free port that accepts one connection and
 * sends protocol lines (CRLF) to it.
 */
class Peer {
  final ServerSocket server;
  Socket socket;

  Peer() throws IOException {
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  void accept() throws IOException {
    socket = server.accept();
  }

  // Sends an OnPhoneDetect event with this record.
  void call(String record) throws IOException {
    Writer writer = new OutputStreamWriter(socket.getOutputStream(), "ASCII");
    writer.write("Event: OnPhoneDetect\r\n\r\n" + record + "\r\n\r\n\r\n");
    writer.flush();
  }

  void close() throws IOException {
    if(socket != null) socket.close();
    server.close();
  }
}
