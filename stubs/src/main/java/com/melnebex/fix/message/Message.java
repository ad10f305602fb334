package com.melnebex.fix.message;

import com.melnebex.fix.exception.MessageException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stand-in for the FIX engine's Message: a FIX tag=value message. Its bytes are 8 (FIX.4.2
 * unless set), 9, 35, then the other fields in the order they were set, then 10, each ending in
 * SOH.
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final char SOH = '\u0001';

	private ArrayList tags_ = new ArrayList();

	private Hashtable values_ = new Hashtable();

	public Message(String msgType)
	{
		setField("35", msgType);
	}

	/**
	 * Parses SOH-separated fields.
	 * @throws MessageException when the bytes are not FIX
	 */
	public Message(byte[] raw) throws MessageException
	{
		String text = new String(raw);
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf(SOH, start);
			if (end < 0) end = text.length();
			String field = text.substring(start, end);
			int eq = field.indexOf('=');
			if (eq < 1)
				throw new MessageException(0, "Field without a tag=value form: '" + field + "'", null, null);
			String tag = field.substring(0, eq);
			try
			{
				Integer.parseInt(tag);
			}
			catch (NumberFormatException e)
			{
				throw new MessageException(0, "Tag is not a number: '" + tag + "'", null, e);
			}
			String value = field.substring(eq + 1);
			if (tag.equals("9"))
			{
				int bodyStart = end + 1;
				int bodyEnd = text.indexOf(SOH + "10=", end);
				if (bodyEnd < 0) bodyEnd = text.length() - 1;
				if (!value.equals(String.valueOf(bodyEnd + 1 - bodyStart)))
					throw new MessageException(0, "BodyLength 9=" + value + " is wrong", null, null);
			}
			else if (tag.equals("10"))
			{
				if (!value.equals(checkSum(text.substring(0, start).getBytes())))
					throw new MessageException(0, "CheckSum 10=" + value + " is wrong", null, null);
			}
			else
			{
				setField(tag, value);
			}
			start = end + 1;
		}
		if (getValue(35) == null)
			throw new MessageException(0, "No MsgType (35) in message", null, null);
	}

	private static String checkSum(byte[] bytes)
	{
		int sum = 0;
		for (int i = 0; i < bytes.length; i++)
			sum += bytes[i] & 0xff;
		String s = "00" + (sum % 256);
		return s.substring(s.length() - 3);
	}

	public void setField(String tag, String value)
	{
		if (!values_.containsKey(tag)) tags_.add(tag);
		values_.put(tag, value);
	}

	public void setField(String tag, int value)
	{
		setField(tag, String.valueOf(value));
	}

	public void setField(String tag, double value)
	{
		setField(tag, String.valueOf(value));
	}

	/**
	 * @return the field's value, null if absent
	 */
	public String getValue(int tag)
	{
		return (String)values_.get(String.valueOf(tag));
	}

	public String getStringFieldValue(int tag) throws MessageException
	{
		String value = getValue(tag);
		if (value == null)
			throw new MessageException(0, "Field " + tag + " not found", this, null);
		return value;
	}

	/**
	 * @return MsgSeqNum (34), 0 if absent
	 */
	public int getMessageSeq()
	{
		String seq = getValue(34);
		return seq == null ? 0 : Integer.parseInt(seq);
	}

	public String getSenderParty()
	{
		return getValue(49);
	}

	public String getTargetParty()
	{
		return getValue(56);
	}

	public byte[] getBytes()
	{
		StringBuffer body = new StringBuffer();
		body.append("35=").append(getValue(35)).append(SOH);
		for (int i = 0; i < tags_.size(); i++)
		{
			String tag = (String)tags_.get(i);
			if (tag.equals("8") || tag.equals("35")) continue;
			body.append(tag).append('=').append(values_.get(tag)).append(SOH);
		}
		String beginString = getValue(8) == null ? "FIX.4.2" : getValue(8);
		String head = "8=" + beginString + SOH + "9=" + body.toString().getBytes().length + SOH;
		String text = head + body;
		return (text + "10=" + checkSum(text.getBytes()) + SOH).getBytes();
	}

	/**
	 * @param level 0: the type, sender, target and sequence only; 1 or more: every field
	 */
	public String toString(int level)
	{
		if (level < 1)
			return "35=" + getValue(35) + "|49=" + getValue(49) + "|56=" + getValue(56) + "|34=" + getValue(34) + "|";
		return new String(getBytes()).replace(SOH, '|');
	}

	public String toString(boolean full)
	{
		return toString(full ? 1 : 0);
	}

	public String toString()
	{
		return toString(1);
	}
}
