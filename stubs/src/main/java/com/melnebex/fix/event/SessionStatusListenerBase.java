package com.melnebex.fix.event;

import com.melnebex.fix.message.Message;
import com.melnebex.util.notification.CSEventObject;

/**
 * Stand-in for the FIX engine's SessionStatusListenerBase: hears a session's events.
 */
public abstract class SessionStatusListenerBase
{
	public abstract void onEvent(CSEventObject event) throws Exception;

	/**
	 * Called with each outgoing message and its bytes just before the session sends it.
	 */
	public void onOutMessageAboutToSend(CSEventObject event, Message outMessage, Object protocolObject)
	{
	}
}
