package com.melnebex.fix.exception;

import com.melnebex.fix.message.Message;

/**
 * Stand-in for the FIX engine's MessageProcessorRejectException: thrown by a processor that
 * refuses a message; it carries the reject that the engine sends back.
 */
public class MessageProcessorRejectException extends MessageException
{
	private static final long serialVersionUID = 1L;

	public MessageProcessorRejectException(Message reject)
	{
		super(0, "Message rejected: " + reject.getValue(58), reject, null);
	}
}
