package com.melnebex.util.messaging;

/**
 * Stand-in for the utility library's MessageEvent: a message and the object it comes from.
 */
public class MessageEvent
{
	private Object source_;

	private Object message_;

	public MessageEvent(Object source, Object message)
	{
		source_ = source;
		message_ = message;
	}

	public Object getSource()
	{
		return source_;
	}

	public Object getMessage()
	{
		return message_;
	}

	public String toString()
	{
		return "MessageEvent[source=" + source_ + " message=" + message_ + "]";
	}
}
