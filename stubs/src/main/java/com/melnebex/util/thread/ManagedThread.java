package com.melnebex.util.thread;

import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;

/**
 * Stand-in for the utility library's ManagedThread: runs its work place's process over and over
 * on a thread of its own until stopped. It can be started again.
 */
public class ManagedThread implements Runnable
{
	private static ILogger logger_ = LoggerManager.getLogger(ManagedThread.class);

	private static int nextId_ = 0;

	private String name_;

	private IManagedThreadWorkPlace workPlace_;

	private volatile Thread thread_;

	private int id_;

	public ManagedThread(String name, IManagedThreadWorkPlace workPlace)
	{
		name_ = name;
		workPlace_ = workPlace;
		synchronized (ManagedThread.class)
		{
			id_ = nextId_++;
		}
	}

	public synchronized void start()
	{
		if (thread_ != null) return;
		thread_ = new Thread(this, name_);
		thread_.start();
	}

	public void run()
	{
		while (thread_ == Thread.currentThread())
		{
			try
			{
				workPlace_.process(id_);
			}
			catch (Exception e)
			{
				logger_.error(name_ + ": process failed: " + e, e);
			}
		}
	}

	/**
	 * Ends the loop after the current pass; safe from inside it.
	 */
	public synchronized void stop()
	{
		thread_ = null;
	}

	public void shutdown()
	{
		stop();
		workPlace_.wakeThread();
	}
}
