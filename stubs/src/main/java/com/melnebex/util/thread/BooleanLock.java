package com.melnebex.util.thread;

/**
 * Stand-in for the utility library's BooleanLock: a boolean that threads can wait on.
 */
public class BooleanLock
{
	private boolean value_;

	public BooleanLock(boolean value)
	{
		value_ = value;
	}

	public synchronized void set(boolean value)
	{
		value_ = value;
		notifyAll();
	}

	/**
	 * Waits until the value is the given one or the time is up.
	 * @return whether the value is the given one
	 */
	public synchronized boolean waitFor(boolean value, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (value_ != value && left > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				break;
			}
			left = end - System.currentTimeMillis();
		}
		return value_ == value;
	}
}
