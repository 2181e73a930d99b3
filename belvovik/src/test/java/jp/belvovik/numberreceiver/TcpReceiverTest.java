/*
 * Drives TcpReceiver against a loopback Peer that plays the server, so each test starts with the
 * receiver connected and peer.socket holding the accepted end. Listener callbacks become entries
 * on the events queue, which tests read in order through nextEvent. For readMemory and
 * writeMemory, the reply must be queued with answer first. The peer's thread blocks on the command
 * line, keeps it in received, then sends the scripted lines, so the receiver's blocking call finds
 * its reply.
 */
package jp.belvovik.numberreceiver;

import static jp.belvovik.numberreceiver.TcpReceiverException.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TcpReceiverTest
{
	/**
	 * The readMemory test reads this as adaptor index 1, 2026-12-17 09:05, type 0 giving
	 * NT_VALIDNUMBER, and number 0312345678.
	 */
	static final String RECORD = "1,2026,12,17,4,9,5,0,0312345678";

	Peer peer;
	TcpReceiver receiver = new TcpReceiver();
	// What reached the listener: NumberDisplayData, "closed" or "error:" and the message
	BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	@Before
	public void open() throws Exception
	{
		// The peer listens before open so the receiver has a port to connect to. The accept after
		// open returns the receiver's connection.
		peer = new Peer();
		receiver.attachListener(new TcpReceiverListener() {
			public void phoneDetected(TcpReceiver sender, NumberDisplayData numberData) { events.add(numberData); }
			public void connectionClosed(TcpReceiver sender) { events.add("closed"); }
			public void receiverTrace(TcpReceiver sender, String msg) {}
			public void receiverError(TcpReceiver sender, String msg) { events.add("error:" + msg); }
		});
		receiver.setServerPort(peer.server.getLocalPort());
		receiver.open();
		peer.accept();
	}

	@After
	public void close() throws Exception
	{
		receiver.close();
		peer.close();
	}

	/**
	 * Waits at most 10 seconds and returns null on timeout, so a missing event fails the
	 * comparison instead of hanging the test.
	 */
	Object nextEvent() throws InterruptedException
	{
		return events.poll(10, TimeUnit.SECONDS);
	}

	static void assertCode(int errorCode, ThrowingRunnable call)
	{
		assertEquals(errorCode, assertThrows(TcpReceiverException.class, call).getErrorCode());
	}

	// The peer answers the next command; a null result or data line is left out.
	void answer(String command, String result, String data)
	{
		// Sends the header lines, a blank line, the data line if any, then two blank lines. For
		// example, ("READ 0,3", "Failed 4", null) sends "Command: READ 0,3", "Result: Failed 4"
		// and three empty lines.
		List<String> lines = new ArrayList<String>();
		lines.add("Command: " + command);
		if (result != null) lines.add("Result: " + result);
		lines.add("");
		if (data != null) lines.add(data);
		lines.addAll(Arrays.asList("", ""));
		peer.answer(lines.toArray(new String[0]));
	}

	@Test
	public void openCloseSetActiveAndBinding() throws Exception
	{
		// The bound address and port are the receiver's local end, so the port matches the remote
		// port the peer sees.
		assertEquals("127.0.0.1", receiver.getBoundAddr());
		assertEquals(peer.socket.getPort(), receiver.getBoundPort());
		assertCode(TNRERR_DONE_OPENED, () -> receiver.setServerPort(1));

		receiver.setActive(false);
		assertFalse(receiver.isActive());
		// A null line means the receiver closed its socket when deactivated.
		assertNull(peer.readLine());
		assertCode(TNRERR_DO_NOT_OPEN, () -> receiver.getBoundAddr());

		int port;
		// Opening and closing a ServerSocket on port 0 yields a free port for the receiver to bind
		// its local end to, which the peer then sees as the remote port.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		receiver.setBindAddr("127.0.0.1");
		receiver.setBindPort(port);
		receiver.setActive(true);
		peer.accept();
		assertTrue(receiver.isActive());
		assertEquals(port, receiver.getBoundPort());
		assertEquals(port, peer.socket.getPort());
	}

	@Test
	public void readMemoryReturnsTheRecord() throws Exception
	{
		answer("READ 1,1000", "Succeeded", RECORD);
		NumberDisplayData data = receiver.readMemory(1, 1000);
		assertEquals("READ 1,1000", peer.received);
		assertEquals(1, data.getAdaptorIndex());
		assertEquals(NumberDisplayData.NT_VALIDNUMBER, data.getNumType());
		assertEquals("0312345678", data.getNumber());
		// GregorianCalendar months count from 0, so 11 matches the record's month 12.
		assertEquals(new GregorianCalendar(2026, 11, 17, 9, 5).getTime(), data.getDate().getTime());
	}

	@Test
	public void readMemoryRefusesBadAnswers() throws Exception
	{
		// Each reply answers one readMemory(0, 3) in turn. An echo of another address is a
		// mismatch, and an unknown or missing Result is a header error. "Failed 4" is a read
		// error. Succeeded with no data line, or with only eight fields, is a data error.
		answer("READ 0,4", "Succeeded", RECORD);
		assertCode(TNRERR_MISMATCH_RESPONSE, () -> receiver.readMemory(0, 3));
		answer("READ 0,3", "Maybe", RECORD);
		assertCode(TNRERR_INCORRECT_RESPONSE_HEADER, () -> receiver.readMemory(0, 3));
		answer("READ 0,3", null, RECORD);
		assertCode(TNRERR_INCORRECT_RESPONSE_HEADER, () -> receiver.readMemory(0, 3));
		answer("READ 0,3", "Failed 4", null);
		assertCode(TNRERR_MEM_READ_ERROR, () -> receiver.readMemory(0, 3));
		answer("READ 0,3", "Succeeded", null);
		assertCode(TNRERR_INCORRECT_RESPONSE_DATA, () -> receiver.readMemory(0, 3));
		answer("READ 0,3", "Succeeded", "0,2026,12,17,4,9,5,0");
		assertCode(TNRERR_INCORRECT_RESPONSE_DATA, () -> receiver.readMemory(0, 3));
		// With no lines the peer closes after reading the command, so the call fails,
		// connectionClosed fires, and later calls find the receiver not open.
		peer.answer();
		assertCode(TNRERR_CLOSE_CONNECTION, () -> receiver.readMemory(0, 3));
		assertEquals("closed", nextEvent());
		assertCode(TNRERR_DO_NOT_OPEN, () -> receiver.readMemory(0, 3));
	}

	@Test
	public void writeMemorySendsTheNumber() throws Exception
	{
		answer("WRITE 0,\"03 1234\"", "Succeeded", null);
		receiver.writeMemory(0, "03 1234");
		assertEquals("WRITE 0,\"03 1234\"", peer.received);
	}

	@Test
	public void writeMemoryRefusesBadAnswers() throws Exception
	{
		// Echoing adaptor 1 for a write to 0 is a mismatch. "Failed" without a code is a header
		// error, while "Failed 5" is a write error.
		answer("WRITE 1,\"0312345678\"", "Succeeded", null);
		assertCode(TNRERR_MISMATCH_RESPONSE, () -> receiver.writeMemory(0, "0312345678"));
		answer("WRITE 0,\"0312345678\"", "Failed", null);
		assertCode(TNRERR_INCORRECT_RESPONSE_HEADER, () -> receiver.writeMemory(0, "0312345678"));
		answer("WRITE 0,\"0312345678\"", "Failed 5", null);
		assertCode(TNRERR_MEM_WRITE_ERROR, () -> receiver.writeMemory(0, "0312345678"));
		peer.answer();
		assertCode(TNRERR_CLOSE_CONNECTION, () -> receiver.writeMemory(0, "0312345678"));
	}

	@Test(timeout = 30000)
	public void keepAliveClosesWhenNopIsNotAnswered() throws Exception
	{
		// Reopens so the keep-alive settings of 1 apply to a new connection. The first NOP is
		// answered and the second is not, so the receiver reports the timeout error and then
		// closes.
		receiver.close();
		receiver.setKeepAliveInterval(1);
		receiver.setKeepAliveResTimeout(1);
		receiver.open();
		peer.accept();

		assertEquals("NOP", peer.readLine());
		peer.send("Command: NOP", "Result: Succeeded", "", "", "");
		assertEquals("NOP", peer.readLine());
		assertTrue(receiver.isActive());
		assertEquals("error:受信タイムアウト", nextEvent());
		assertEquals("closed", nextEvent());
		// active is cleared after connectionClosed returns
		while (receiver.isActive()) Thread.sleep(10);
	}

	@Test
	public void phoneDetectedReachesTheListener() throws Exception
	{
		peer.send("Event: OnPhoneDetect", "", RECORD, "", "");
		assertEquals("0312345678", ((NumberDisplayData)nextEvent()).getNumber());

		// 番号なしの記録は日時を持たない
		peer.send("event: onphonedetect", "", "0,,,,,,,4,", "", "");
		// The lowercase event line above is still taken as OnPhoneDetect, and type 4 decodes to
		// NT_NONUMBER with an empty number.
		NumberDisplayData data = (NumberDisplayData)nextEvent();
		assertEquals(NumberDisplayData.NT_NONUMBER, data.getNumType());
		assertEquals("", data.getNumber());
		assertNull(data.getDate());
	}

	@Test
	public void badMessagesReachReceiverError() throws Exception
	{
		// Each bad message yields one receiverError and no close, and the same connection keeps
		// serving later messages.
		peer.send("Event: OnRing", "", RECORD, "", "");
		assertEquals("error:未定義イベント： OnRing", nextEvent());
		peer.send("Event: OnPhoneDetect", "", "", "");
		assertEquals("error:OnPhoneDetect イベントデータエラー", nextEvent());
		peer.send("Event: OnPhoneDetect", "", "0,2026,12,17,4,9,x,0,0312345678", "", "");
		assertEquals("error:着信電話番号データエラー: 0,2026,12,17,4,9,x,0,0312345678", nextEvent());
		peer.send("Origin: server", "", "", "");
		assertEquals("error:レスポンスヘッダが不正です。", nextEvent());

		// 壊れたターミネータの後は空行２つまで読み飛ばす
		peer.send("Event bad header", "Event: OnPhoneDetect", "", RECORD, "", "x", "Event: OnPhoneDetect", "", RECORD, "", "");
		// Neither OnPhoneDetect message in this batch reaches phoneDetected. After the two errors,
		// the only data event comes from the message sent below, and the empty poll shows nothing
		// else arrived.
		assertEquals("error:ヘッダエラー: Event bad header", nextEvent());
		assertEquals("error:データ部ターミネータエラー: x", nextEvent());
		peer.send("Event: OnPhoneDetect", "", RECORD, "", "");
		assertTrue(nextEvent() instanceof NumberDisplayData);
		assertNull(events.poll());
	}
}
