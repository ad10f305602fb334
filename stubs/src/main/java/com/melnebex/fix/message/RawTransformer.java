package com.melnebex.fix.message;

import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the FIX engine's RawTransformer: raw FIX bytes (or a String of them) to a
 * Message, and a Message to its bytes.
 */
public class RawTransformer implements ITransformer
{
	public Message toMessage(Object object) throws IllegalArgumentException
	{
		byte[] raw = object instanceof String ? ((String)object).getBytes() : (byte[])object;
		try
		{
			return new Message(raw);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Not a FIX message: " + e.getMessage(), e);
		}
	}

	public Object toObject(Message message) throws IllegalArgumentException
	{
		return message.getBytes();
	}

	public List toMessageList(Object object) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("toMessageList");
	}

	public Object toObject(Message[] messages) throws IllegalArgumentException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException("toObject(Message[])");
	}

	public List toObjectList(Message[] messages) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("toObjectList");
	}

	public void setAttributes(Hashtable attributes)
	{
	}
}
