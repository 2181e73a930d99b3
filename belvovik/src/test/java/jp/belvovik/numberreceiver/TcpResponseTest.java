/*
 * Checks TcpResponse header parsing without a socket. headers() fills a fresh Headers and fails if
 * any line is rejected, and each test decodes commands, results or events from it.
 */
package jp.belvovik.numberreceiver;

import static org.junit.Assert.*;

import org.junit.Test;

public class TcpResponseTest
{
	static TcpResponse.Headers headers(String... lines)
	{
		TcpResponse.Headers headers = new TcpResponse().getHeaders();
		for (String line : lines) assertTrue(headers.addHeader(line));
		return headers;
	}

	@Test
	public void addHeaderNeedsAColonAndIgnoresCase()
	{
		assertFalse(new TcpResponse().getHeaders().addHeader("Command NOP"));
		// Names and values are trimmed and names match in any case. Only the first colon splits,
		// so "Note: a: b" keeps "a: b".
		TcpResponse.Headers headers = headers(" command :  READ 0,1 ", "Note: a: b");
		assertEquals("READ 0,1", headers.getHeader("COMMAND"));
		assertEquals("a: b", headers.getHeader("note"));
	}

	@Test
	public void decodeCommand()
	{
		// With no Command header the parameters are null, whereas NOP gives an empty list.
		TcpResponse.CommandData command = headers().decodeCommand();
		assertEquals(TcpResponse.TCMD_NO_COMMAND, command.getCommand());
		assertNull(command.getParams());

		command = headers("Command: nop").decodeCommand();
		assertEquals(TcpResponse.TCMD_NOP, command.getCommand());
		assertEquals(0, command.getParams().size());

		// The quoted "0 3" stays one item, without its quotes.
		command = headers("Command: WRITE 1,\"0 3\"").decodeCommand();
		assertEquals(TcpResponse.TCMD_WRITE, command.getCommand());
		assertEquals(2, command.getParams().size());
		assertEquals("0 3", command.getParams().getItem(1));

		assertEquals(TcpResponse.TCMD_UNDEFINED, headers("Command: ERASE 0").getCommand());
	}

	@Test
	public void decodeResult()
	{
		assertFalse(headers().decodeResult().isExists());
		assertTrue(headers("Result: succeeded").decodeResult().isSucceeded());

		// Failed with a numeric code is a failure, not an error. Failed without a code, a
		// non-numeric code, and Succeeded with a code are all errors.
		TcpResponse.ResultData result = headers("Result: Failed -2").decodeResult();
		assertTrue(result.isExists());
		assertFalse(result.isError());
		assertTrue(result.isFailed());
		assertEquals(-2, result.getErrorCode());

		for (String bad : new String[] { "Failed", "Failed x", "Succeeded 0" }) {
			assertTrue(bad, headers("Result: " + bad).decodeResult().isError());
		}
	}

	@Test
	public void getEvent()
	{
		assertEquals(TcpResponse.TEVT_NO_EVENT, headers().getEvent());
		assertEquals(TcpResponse.TEVT_ONPHONEDETECT, headers("Event: onPhoneDetect").getEvent());
		assertEquals(TcpResponse.TEVT_UNDEFINED, headers("Event: OnRing").getEvent());
	}
}
