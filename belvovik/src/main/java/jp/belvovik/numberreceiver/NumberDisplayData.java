/*
 * Holds one caller-ID record decoded by TcpReceiver: adaptor index, number type (an NT_ constant),
 * number text and call time. Setters are package-private, so only package code fills it. The date
 * stays null for NT_NONUMBER, because decoding does not read the date fields for that type.
 */
package jp.belvovik.numberreceiver;

import java.io.Serializable;
import java.util.Calendar;

public class NumberDisplayData implements Serializable
{
	// 電話種別
	public final static int NT_VALIDNUMBER = 0;	// 正常な番号
	public final static int NT_UNNOTIFY   = 1;	// 非通知
	public final static int NT_OUTOFRANGE = 2;	// 圏外
	public final static int NT_PUBLICPHONE = 3; // 公衆電話
	public final static int NT_NONUMBER = 4;	// 番号なし	
	public final static int NT_ERROR = 5;		// 電話種別不明

	private int adaptorIndex;
	private Calendar date;
	private int numType;
	private String number;

	void setAdaptorIndex(int value)
	{
		adaptorIndex = value;
	}

	void setDate(Calendar value)
	{
		date = value;
	}

	void setNumType(int value)
	{
		numType = value;
	}

	void setNumber(String value)
	{
		number = value;
	}

	public int getAdaptorIndex()
	{
		return adaptorIndex;
	}

	public Calendar getDate()
	{
		return date;
	}

	public int getNumType()
	{
		return numType;
	}

	public String getNumber()
	{
		return number;
	}
	
}
