package com.melnebex.fix.rmi;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.manager.ISessionManager;

import java.rmi.RemoteException;

/**
 * Stand-in for the FIX engine's remote view of a session manager; it delegates to the manager.
 */
public class SessionManagerImpl
{
	private ISessionManager manager_;

	public SessionManagerImpl(ISessionManager manager)
	{
		manager_ = manager;
	}

	public IConnectionPoint getConnectionPoint() throws RemoteException
	{
		return manager_.getConnectionPoint();
	}
}
