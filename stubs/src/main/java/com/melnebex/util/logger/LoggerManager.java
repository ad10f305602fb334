package com.melnebex.util.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the utility library's LoggerManager: hands each logger on to java.util.logging
 * (debug=FINE, info=INFO, warn=WARNING, error=SEVERE), one line a record.
 */
public class LoggerManager
{
	static
	{
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s - %5$s%6$s%n");
	}

	public static ILogger getLogger(Class cls)
	{
		return getLogger(cls.getName());
	}

	public static ILogger getLogger(String name)
	{
		final Logger logger = Logger.getLogger(name);
		return new ILogger() {
			public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
			public void debug(Object message) { logger.log(Level.FINE, String.valueOf(message)); }
			public void debug(Object message, Throwable t) { logger.log(Level.FINE, String.valueOf(message), t); }
			public void info(Object message) { logger.log(Level.INFO, String.valueOf(message)); }
			public void warn(Object message) { logger.log(Level.WARNING, String.valueOf(message)); }
			public void warn(Object message, Throwable t) { logger.log(Level.WARNING, String.valueOf(message), t); }
			public void error(Object message) { logger.log(Level.SEVERE, String.valueOf(message)); }
			public void error(Object message, Throwable t) { logger.log(Level.SEVERE, String.valueOf(message), t); }
		};
	}
}
