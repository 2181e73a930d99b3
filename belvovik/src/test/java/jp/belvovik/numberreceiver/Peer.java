package jp.belvovik.numberreceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server's side of a test: a loopback listener on a free port that accepts the receiver's
 * connection and reads and writes protocol lines (CRLF).
 */
class Peer
{
	final ServerSocket server;
	Socket socket;
	private BufferedReader reader;
	private Writer writer;
	// The command line read by the last answer()
	volatile String received;

	Peer() throws IOException
	{
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	void accept() throws IOException
	{
		socket = server.accept();
		socket.setSoTimeout(10000);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
		writer = new OutputStreamWriter(socket.getOutputStream(), "ASCII");
	}

	String readLine() throws IOException
	{
		return reader.readLine();
	}

	void send(String... lines) throws IOException
	{
		for (String line : lines) writer.write(line + "\r\n");
		writer.flush();
	}

	/**
	 * On another thread: reads the next command line into received, then sends the lines, or
	 * closes the connection when there are none.
	 */
	void answer(String... lines)
	{
		new Thread(() -> {
			try {
				received = readLine();
				if (lines.length == 0) socket.close();
				else send(lines);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	void close() throws IOException
	{
		if (socket != null) socket.close();
		server.close();
	}
}
