package com.melnebex.fix.processor;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.message.Message;

import java.util.ArrayList;

/**
 * Stand-in for the FIX engine's SharedFixSourceHelper: keeps the registered sources and fires a
 * message into the one whose external party is its TargetCompID (56) and, when it has a
 * SenderCompID (49), whose our party is that.
 */
public class SharedFixSourceHelper implements ISharedFixSource
{
	private ArrayList points_ = new ArrayList();

	private ArrayList sources_ = new ArrayList();

	public void fireMessage(Message message) throws Exception
	{
		String target = message.getTargetParty();
		String sender = message.getSenderParty();
		IFIXSource found = null;
		synchronized (this)
		{
			for (int i = 0; i < sources_.size() && found == null; i++)
			{
				IConnectionPoint cp = (IConnectionPoint)points_.get(i);
				if (cp.getExternalParty().equals(target) && (sender == null || cp.getOurParty().equals(sender)))
					found = (IFIXSource)sources_.get(i);
			}
		}
		if (found == null)
			throw new Exception("No session registered for sender '" + sender + "' and target '" + target + "'");
		found.fireMessage(message);
	}

	public synchronized void register(IConnectionPoint connectionPoint, IFIXSource source)
	{
		points_.add(connectionPoint);
		sources_.add(source);
	}

	public synchronized void unregister(IFIXSource source)
	{
		int i = sources_.indexOf(source);
		if (i < 0) return;
		points_.remove(i);
		sources_.remove(i);
	}

	public synchronized IFIXSource[] getRegisteredSources()
	{
		return (IFIXSource[])sources_.toArray(new IFIXSource[sources_.size()]);
	}
}
