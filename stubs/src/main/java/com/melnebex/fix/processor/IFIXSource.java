package com.melnebex.fix.processor;

import com.melnebex.fix.manager.ISessionManager;
import com.melnebex.fix.message.Message;

/**
 * Stand-in for the FIX engine's IFIXSource: fires messages into a FIX session.
 */
public interface IFIXSource
{
	public void fireMessage(Message message) throws Exception;

	public ISessionManager getSessionManager();
}
