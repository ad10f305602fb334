package com.melnebex.util.thread;

/**
 * Stand-in for the utility library's ManagedThreadHelper: a work place with its own
 * ManagedThread; subclasses give process.
 */
public abstract class ManagedThreadHelper implements IManagedThreadWorkPlace
{
	protected volatile boolean alive_ = false;

	private ManagedThread thread_;

	public ManagedThreadHelper(String name)
	{
		thread_ = new ManagedThread(name, this);
	}

	public void start()
	{
		alive_ = true;
		thread_.start();
	}

	public void stop()
	{
		alive_ = false;
		thread_.stop();
	}

	/**
	 * A pass here never blocks for long, so there is nothing to wake.
	 */
	public void wakeThread()
	{
	}
}
