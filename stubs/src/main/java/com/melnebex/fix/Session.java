package com.melnebex.fix;

/**
 * Stand-in for the FIX engine's Session: its connection point and whether it is logged on.
 */
public class Session
{
	private IConnectionPoint connectionPoint_;

	private volatile boolean loggedOn_ = false;

	public Session(final String ourParty, final String externalParty)
	{
		connectionPoint_ = new IConnectionPoint() {
			public String getOurParty() { return ourParty; }
			public String getExternalParty() { return externalParty; }
			public String toString() { return ourParty + "->" + externalParty; }
		};
	}

	public IConnectionPoint getConnectionPoint()
	{
		return connectionPoint_;
	}

	public boolean isLoggedOn()
	{
		return loggedOn_;
	}

	public void setLoggedOn(boolean loggedOn)
	{
		loggedOn_ = loggedOn;
	}
}
