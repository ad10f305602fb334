package com.melnebex.util.logger;

/**
 * Stand-in for the utility library's logger interface: the calls the socket adapters make.
 */
public interface ILogger
{
	public boolean isDebugEnabled();

	public void debug(Object message);

	public void debug(Object message, Throwable t);

	public void info(Object message);

	public void warn(Object message);

	public void warn(Object message, Throwable t);

	public void error(Object message);

	public void error(Object message, Throwable t);
}
