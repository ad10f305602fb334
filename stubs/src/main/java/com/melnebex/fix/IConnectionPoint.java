package com.melnebex.fix;

/**
 * Stand-in for the FIX engine's IConnectionPoint: the two parties of a session.
 */
public interface IConnectionPoint
{
	public String getOurParty();

	public String getExternalParty();
}
