package com.melnebex.fix.manager;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.processor.FIXSourceListenerBase;
import com.melnebex.util.commandline.CommandLine;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.table.TableSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Stand-in for the FIX engine's start: the host's part. It builds the sessions named by
 * "sessions=" and their processors from a properties file, links the sessions whose parties
 * mirror each other and logs each pair on, registers the s_s command, and takes "logon N",
 * "logout N" and "reset N" on standard input.
 */
public class Engine
{
	private static ILogger logger_ = LoggerManager.getLogger(Engine.class);

	private ArrayList names_ = new ArrayList();

	private Hashtable sessions_ = new Hashtable();

	private Hashtable processors_ = new Hashtable();

	public Engine(Properties props)
	{
		StringTokenizer st = new StringTokenizer(props.getProperty("sessions", ""), ",");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken().trim();
			names_.add(name);
			sessions_.put(name, new SessionManager(name, props.getProperty(name + ".ourParty"), props.getProperty(name + ".externalParty")));
		}

		for (int i = 0; i < names_.size(); i++)
		{
			String name = (String)names_.get(i);
			Hashtable attributes = new Hashtable();
			attributes.put("id", name);
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				if (key.startsWith(name + ".")) attributes.put(key.substring(name.length() + 1), props.getProperty(key).trim());
			}
			String className = (String)attributes.remove("processor");
			attributes.remove("ourParty");
			attributes.remove("externalParty");
			SessionManager session = getSessionManager(name);
			try
			{
				FIXSourceListenerBase processor = (FIXSourceListenerBase)Class.forName(className).getDeclaredConstructor().newInstance();
				processor.setAttributes(attributes);
				processor.setSessionManager(session);
				processor.openComponent();
				processor.setComponentActive(true);
				session.addProcessor(processor);
				processors_.put(name, processor);
			}
			catch (Exception e)
			{
				logger_.error("Processor " + className + " of session " + name + " failed: " + e, e);
			}
		}

		for (int i = 0; i < names_.size(); i++)
		{
			SessionManager a = getSessionManager((String)names_.get(i));
			for (int j = i + 1; j < names_.size() && a.getCounterparty() == null; j++)
			{
				SessionManager b = getSessionManager((String)names_.get(j));
				IConnectionPoint pa = a.getConnectionPoint();
				IConnectionPoint pb = b.getConnectionPoint();
				if (b.getCounterparty() == null && pa.getOurParty().equals(pb.getExternalParty()) && pa.getExternalParty().equals(pb.getOurParty()))
				{
					a.setCounterparty(b);
					b.setCounterparty(a);
					a.logon();
					b.logon();
				}
			}
		}

		CommandLine.getInstance().register("s_s", new CommandLine.ICommand() {
			public TableSet execute(String[] args)
			{
				return sessionStatus(args.length == 0 ? "all" : args[0]);
			}
		});
	}

	public SessionManager getSessionManager(String name)
	{
		return (SessionManager)sessions_.get(name);
	}

	/**
	 * @return the processor of the session, null if it failed
	 */
	public FIXSourceListenerBase getProcessor(String name)
	{
		return (FIXSourceListenerBase)processors_.get(name);
	}

	/**
	 * A table "Session": each session's name, whether it is logged on, and its next outgoing
	 * sequence number.
	 */
	public TableSet sessionStatus(String which)
	{
		TableSet set = new TableSet();
		set.header(new String[] { "Session", "LoggedOn", "NextOutSeqNum" });
		for (int i = 0; i < names_.size(); i++)
		{
			String name = (String)names_.get(i);
			SessionManager session = getSessionManager(name);
			if (which.equals("all") || which.equals(name))
				set.add(name, true, String.valueOf(session.getSession().isLoggedOn()), String.valueOf(session.getNextOutgoingSeqNum()));
		}
		return set;
	}

	/**
	 * Runs "logon N", "logout N" or "reset N" on N and its counterparty; any other line goes to
	 * the command line.
	 * @return what to show of the result
	 */
	public String command(String line)
	{
		StringTokenizer st = new StringTokenizer(line);
		String verb = st.hasMoreTokens() ? st.nextToken() : "";
		SessionManager session = st.hasMoreTokens() ? getSessionManager(st.nextToken()) : null;
		if (session == null || !(verb.equals("logon") || verb.equals("logout") || verb.equals("reset")))
			return CommandLine.getInstance().processCommand(line).toString();

		SessionManager[] pair = { session, session.getCounterparty() };
		for (int i = 0; i < pair.length && pair[i] != null; i++)
		{
			if (verb.equals("logon")) pair[i].logon();
			else if (verb.equals("logout")) pair[i].logout();
			else pair[i].reset();
		}
		return verb + " " + session.getName() + (pair[1] == null ? "" : " and " + pair[1].getName()) + " done";
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.out.println("Usage: Engine <config.properties>");
			System.exit(1);
		}
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		props.load(in);
		in.close();

		Engine engine = new Engine(props);
		System.out.println("Engine started. Type 'logon N', 'logout N', 'reset N' or 's_s all'.");

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().length() > 0) System.out.println(engine.command(line));
		}
	}
}
