package com.melnebex.fix.manager;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.Session;
import com.melnebex.fix.event.SessionStatusEventRouter;
import com.melnebex.fix.event.SessionStatusListenerBase;
import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.exception.MessageProcessorRejectException;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.ConnectionStatusMessage;
import com.melnebex.fix.processor.FIXSourceListenerBase;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;
import com.melnebex.util.notification.CSEventObject;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Stand-in for the FIX engine's SessionManager: one session of the stand-in engine. What it
 * sends is queued for its counterparty session in the same process; each session hands what it
 * receives to its processors on a thread of its own, in order.
 */
public class SessionManager implements ISessionManager, Runnable
{
	private static ILogger logger_ = LoggerManager.getLogger(SessionManager.class);

	private static final Object RESET = "reset";

	private String name_;

	private Session session_;

	private ArrayList processors_ = new ArrayList();

	private ArrayList listeners_ = new ArrayList();

	private SessionManager counterparty_;

	private int nextOutSeq_ = 1;

	private LinkedList inbox_ = new LinkedList();

	public SessionManager(String name, String ourParty, String externalParty)
	{
		name_ = name;
		session_ = new Session(ourParty, externalParty);
		Thread thread = new Thread(this, "Session_" + name);
		thread.setDaemon(true);
		thread.start();
	}

	public String getName()
	{
		return name_;
	}

	public Session getSession()
	{
		return session_;
	}

	public IConnectionPoint getConnectionPoint()
	{
		return session_.getConnectionPoint();
	}

	public synchronized void addListener(SessionStatusListenerBase listener)
	{
		listeners_.add(listener);
	}

	public synchronized void addProcessor(FIXSourceListenerBase processor)
	{
		processors_.add(processor);
	}

	public SessionManager getCounterparty()
	{
		return counterparty_;
	}

	public void setCounterparty(SessionManager counterparty)
	{
		counterparty_ = counterparty;
	}

	public synchronized int getNextOutgoingSeqNum()
	{
		return nextOutSeq_;
	}

	/**
	 * Sets 49, 56, the next 34 (and 8 when absent) on the message, tells the listeners, and
	 * queues a copy for the counterparty.
	 */
	public synchronized void sendMessage(Message message) throws Exception
	{
		if (!session_.isLoggedOn() || counterparty_ == null)
			throw new Exception("Session " + name_ + " is not logged on");
		message.setField("49", getConnectionPoint().getOurParty());
		message.setField("56", getConnectionPoint().getExternalParty());
		message.setField("34", nextOutSeq_++);
		if (message.getValue(8) == null) message.setField("8", "FIX.4.2");
		byte[] bytes = message.getBytes();
		CSEventObject event = new CSEventObject(this, SessionStatusEventRouter.OUT_MESSAGE_ABOUT_TO_SEND, new Object[] { message, bytes });
		for (int i = 0; i < listeners_.size(); i++)
		{
			try
			{
				((SessionStatusListenerBase)listeners_.get(i)).onEvent(event);
			}
			catch (Exception e)
			{
				logger_.warn(name_ + ": listener failed: " + e, e);
			}
		}
		counterparty_.receive(new Message(bytes));
	}

	/**
	 * The Logon takes the next sequence number.
	 */
	public void logon()
	{
		synchronized (this)
		{
			session_.setLoggedOn(true);
			nextOutSeq_++;
		}
		receive(new ConnectionStatusMessage(true));
	}

	public void logout()
	{
		session_.setLoggedOn(false);
		receive(new ConnectionStatusMessage(false));
	}

	/**
	 * Starts the numbers again: the resetting Logon takes 1.
	 */
	public void reset()
	{
		synchronized (this)
		{
			session_.setLoggedOn(true);
			nextOutSeq_ = 2;
		}
		receive(RESET);
	}

	void receive(Object item)
	{
		synchronized (inbox_)
		{
			inbox_.add(item);
			inbox_.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			Object item;
			synchronized (inbox_)
			{
				while (inbox_.isEmpty())
				{
					try
					{
						inbox_.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				item = inbox_.removeFirst();
			}
			Object[] processors;
			synchronized (this)
			{
				processors = processors_.toArray();
			}
			for (int i = 0; i < processors.length; i++)
				deliver((FIXSourceListenerBase)processors[i], item);
		}
	}

	private void deliver(FIXSourceListenerBase processor, Object item)
	{
		MessageEvent event = new MessageEvent(this, item == RESET ? null : item);
		try
		{
			if (item instanceof ConnectionStatusMessage)
			{
				processor.onConnectionStatus(event, ((ConnectionStatusMessage)item).isConnected());
			}
			else if (item == RESET)
			{
				processor.onReset(event);
			}
			else if ("3".equals(((Message)item).getValue(35)))
			{
				Message reject = (Message)item;
				processor.onException(event, new MessageException(0, reject.getValue(58), reject, null));
			}
			else
			{
				processor.onMessageFromFix(event, (Message)item);
			}
		}
		catch (MessageProcessorRejectException re)
		{
			try
			{
				sendMessage(re.getFIXMessage());
			}
			catch (Exception e)
			{
				logger_.warn(name_ + ": failed to send reject: " + e, e);
			}
		}
		catch (Exception e)
		{
			logger_.warn(name_ + ": processor failed: " + e);
		}
	}

	public String toString()
	{
		return "SessionManager[" + name_ + " " + getConnectionPoint() + "]";
	}
}
