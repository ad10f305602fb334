package com.melnebex.fix.rmi;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.Session;

import java.rmi.RemoteException;

/**
 * Stand-in for the FIX engine's remote view of a Session; it delegates to the session.
 */
public class SessionImpl
{
	private Session session_;

	public SessionImpl(Session session)
	{
		session_ = session;
	}

	public IConnectionPoint getConnectionPoint() throws RemoteException
	{
		return session_.getConnectionPoint();
	}
}
