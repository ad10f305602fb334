package com.melnebex.fix.processor;

import com.melnebex.fix.manager.ISessionManager;
import com.melnebex.util.component.ComponentHelper;

/**
 * Stand-in for the FIX engine's FIXMessageProcessorBase: a component that holds the session
 * manager of the session it processes.
 */
public class FIXMessageProcessorBase extends ComponentHelper
{
	private ISessionManager sessionManager_;

	public ISessionManager getSessionManager()
	{
		return sessionManager_;
	}

	public void setSessionManager(ISessionManager sessionManager)
	{
		sessionManager_ = sessionManager;
	}
}
