package com.melnebex.fix.processor;

import com.melnebex.fix.message.Message;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;

/**
 * Stand-in for the FIX engine's FIXSourceListenerBase: a processor that hears its session's
 * messages and events, and fires messages out on that session.
 */
public abstract class FIXSourceListenerBase extends FIXMessageProcessorBase implements IFIXSource
{
	protected static ILogger logger = LoggerManager.getLogger(FIXSourceListenerBase.class);

	public abstract void onMessageFromFix(MessageEvent event, Message message) throws Exception;

	public abstract void onConnectionStatus(MessageEvent event, boolean connected) throws Exception;

	public abstract void onException(MessageEvent event, Exception e) throws Exception;

	public abstract void onReset(MessageEvent event) throws Exception;

	public void fireMessage(Message message) throws Exception
	{
		getSessionManager().sendMessage(message);
	}
}
