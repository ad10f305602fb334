package com.melnebex.fix.manager;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.Session;
import com.melnebex.fix.event.SessionStatusListenerBase;
import com.melnebex.fix.message.Message;

/**
 * Stand-in for the FIX engine's ISessionManager: what a processor sees of its session.
 */
public interface ISessionManager
{
	public Session getSession();

	public IConnectionPoint getConnectionPoint();

	public void addListener(SessionStatusListenerBase listener);

	public void sendMessage(Message message) throws Exception;
}
