package com.melnebex.fix.exception;

import com.melnebex.fix.message.Message;

/**
 * Stand-in for the FIX engine's MessageException: a fault with a FIX message, which it keeps.
 */
public class MessageException extends Exception
{
	private static final long serialVersionUID = 1L;

	private Message message_;

	public MessageException(int code, String text, Message message, Throwable cause)
	{
		super(text, cause);
		message_ = message;
	}

	public Message getFIXMessage()
	{
		return message_;
	}
}
