package com.melnebex.fix.processor;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.message.Message;

/**
 * Stand-in for the FIX engine's ISharedFixSource: one source that fires into several sessions.
 */
public interface ISharedFixSource
{
	public void fireMessage(Message message) throws Exception;

	public void register(IConnectionPoint connectionPoint, IFIXSource source);

	public void unregister(IFIXSource source);

	public IFIXSource[] getRegisteredSources();
}
