package com.melnebex.fix.processor;

/**
 * Stand-in for the FIX engine's ConnectionStatusMessage: a session's logged-on state.
 */
public class ConnectionStatusMessage
{
	private boolean connected_;

	public ConnectionStatusMessage(boolean connected)
	{
		connected_ = connected;
	}

	public boolean isConnected()
	{
		return connected_;
	}

	public String toString()
	{
		return "ConnectionStatusMessage[connected=" + connected_ + "]";
	}
}
