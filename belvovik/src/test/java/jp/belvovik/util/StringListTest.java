/*
 * Checks StringList's comma-text parsing and formatting.
 */
package jp.belvovik.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StringListTest
{
	/**
	 * Starting from "old" shows that setCommaText replaces the items rather than appending.
	 */
	static StringList commaText(String s)
	{
		StringList list = new StringList();
		list.addItem("old");
		list.setCommaText(s);
		return list;
	}

	@Test
	public void setCommaText()
	{
		assertEquals(Arrays.asList("a", "", "b"), commaText("a,,b"));
		assertEquals(Arrays.asList("a", ""), commaText("a,"));
		// Unquoted spaces separate items like commas, and outer spaces are dropped.
		assertEquals(Arrays.asList("a", "b"), commaText("  a b "));
		assertEquals(Arrays.asList("a \"b\"", "c,d"), commaText("\"a \"\"b\"\"\",\"c,d\""));
		assertEquals(Arrays.asList("a", "", "b"), commaText("a,\"\",b"));
		assertEquals(0, commaText("").size());
	}

	@Test
	public void getCommaTextQuotesItemsWithSpaces()
	{
		StringList list = commaText("0,\"03 1234\",\"say \"\"hi\"\"\",x\"\"y,\"c,d\",\"\"\"q\"");
		assertEquals("0,\"03 1234\",\"say \"\"hi\"\"\",x\"\"y,\"c,d\",\"\"\"q\"", list.getCommaText());
		// Formatting reproduces this input exactly, and parsing it again gives equal items.
		assertEquals(list, commaText(list.getCommaText()));
		assertEquals("", new StringList().getCommaText());
	}
}
