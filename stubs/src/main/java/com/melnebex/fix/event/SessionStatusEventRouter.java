package com.melnebex.fix.event;

import com.melnebex.fix.message.Message;
import com.melnebex.util.notification.CSEventObject;

/**
 * Stand-in for the FIX engine's SessionStatusEventRouter: calls a listener's handler for an
 * event's id.
 */
public class SessionStatusEventRouter
{
	public static final int OUT_MESSAGE_ABOUT_TO_SEND = 1;

	/**
	 * @param event for OUT_MESSAGE_ABOUT_TO_SEND its data is { message, protocol object }
	 */
	public static void route(SessionStatusListenerBase listener, CSEventObject event)
	{
		if (event.getId() == OUT_MESSAGE_ABOUT_TO_SEND)
		{
			Object[] data = (Object[])event.getData();
			listener.onOutMessageAboutToSend(event, (Message)data[0], data[1]);
		}
	}
}
