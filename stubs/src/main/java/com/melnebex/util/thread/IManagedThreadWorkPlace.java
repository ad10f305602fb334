package com.melnebex.util.thread;

/**
 * Stand-in for the utility library's work place of a ManagedThread: the work of one pass, and a
 * way to wake a pass that blocks.
 */
public interface IManagedThreadWorkPlace
{
	public void process(int threadId) throws Exception;

	public void wakeThread();
}
