package com.melnebex.util.text.args;

import java.util.Hashtable;

/**
 * Stand-in for the utility library's Args: "-name value" pairs and bare "-flag"s.
 */
public class Args
{
	private Hashtable args_ = new Hashtable();

	public Args(String[] argv)
	{
		for (int i = 0; i < argv.length; i++)
		{
			if (!argv[i].startsWith("-")) continue;
			String name = argv[i].substring(1);
			String value = "";
			if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) value = argv[++i];
			args_.put(name, value);
		}
	}

	/**
	 * @return the value given with -name, "" for a bare flag, null if absent
	 */
	public String getArg(String name)
	{
		return (String)args_.get(name);
	}

	public boolean hasArg(String name)
	{
		return args_.containsKey(name);
	}
}
