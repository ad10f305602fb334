package com.melnebex.fix.processor;

import com.melnebex.util.messaging.MessageEvent;

/**
 * Stand-in for the FIX engine's IMessageProcessorEventTransformer: turns session events into
 * application objects.
 */
public interface IMessageProcessorEventTransformer
{
	public Object toConnectionStatusMessage(MessageEvent messageEvent, boolean status);

	public Object toExceptionMessage(MessageEvent messageEvent, Exception e);

	public Object toResetMessage(MessageEvent messageEvent);
}
