package com.melnebex.fix.message;

import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the FIX engine's ITransformer: turns application objects into FIX messages and
 * back.
 */
public interface ITransformer
{
	public Message toMessage(Object object) throws IllegalArgumentException;

	public Object toObject(Message message) throws IllegalArgumentException;

	public List toMessageList(Object object) throws UnsupportedOperationException;

	public Object toObject(Message[] messages) throws IllegalArgumentException, UnsupportedOperationException;

	public List toObjectList(Message[] messages) throws UnsupportedOperationException;

	public void setAttributes(Hashtable attributes);
}
