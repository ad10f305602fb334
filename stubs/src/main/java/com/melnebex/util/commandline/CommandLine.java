package com.melnebex.util.commandline;

import com.melnebex.util.text.table.TableSet;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Stand-in for the utility library's CommandLine: runs the commands that the host registered.
 * The first word of a line names the command; the other words are handed to it.
 */
public class CommandLine
{
	/**
	 * A command that the host registers.
	 */
	public interface ICommand
	{
		public TableSet execute(String[] args) throws Exception;
	}

	private static CommandLine instance_ = new CommandLine();

	private Hashtable commands_ = new Hashtable();

	public static CommandLine getInstance()
	{
		return instance_;
	}

	public void register(String name, ICommand command)
	{
		commands_.put(name, command);
	}

	public TableSet processCommand(String line)
	{
		StringTokenizer st = new StringTokenizer(line);
		String name = st.hasMoreTokens() ? st.nextToken() : "";
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++)
			args[i] = st.nextToken();

		ICommand command = (ICommand)commands_.get(name);
		String error = "Unknown command: '" + name + "'";
		if (command != null)
		{
			try
			{
				return command.execute(args);
			}
			catch (Exception e)
			{
				error = "Command '" + name + "' failed: " + e;
			}
		}
		TableSet set = new TableSet();
		set.header(new String[] { "Error" });
		set.add(error, false);
		return set;
	}
}
