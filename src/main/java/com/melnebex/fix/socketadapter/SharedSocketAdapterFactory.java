/*
 * Keeps one SharedSocketAdapter per port, creating and configuring it on the first request. A
 * later request for the same port gets the same instance only when its own multiSession is true;
 * otherwise it is refused.
 */
package com.melnebex.fix.socketadapter;

import java.util.Hashtable;
import java.util.Map;

public class SharedSocketAdapterFactory
{
	private static SharedSocketAdapterFactory instance;
	
	/**
	 * Keyed by the port text as given, so "9876" and "09876" map to different adapters.
	 */
	private Map adapters;
	
	private SharedSocketAdapterFactory()
	{
		adapters = new Hashtable();
	}
	
	public static SharedSocketAdapterFactory getInstance()
	{
		if (instance == null) instance = new SharedSocketAdapterFactory();
		
		return instance;
	}
	
	public SharedSocketAdapter getSharedSocketAdapter(Hashtable attributes) throws Exception
	{
		String port = (String)attributes.get(SharedSocketAdapter.LISTEN_PORT);
		if (port == null)
		{
			throw new Exception("Attribute must be set. attribute: "+SharedSocketAdapter.LISTEN_PORT);	
		}
		
		String sharedStr = (String)attributes.get(SharedSocketAdapter.MULTI_SESSION);
		if (sharedStr == null)
		{
			throw new Exception("Attribute must be set. attribute: "+SharedSocketAdapter.MULTI_SESSION);	
		}
		
		boolean shared;
		try
		{
			// "TRUE" and "false" pass, but "yes" parses to false without being "false", so it
			// throws and is reported as not a boolean.
			shared = Boolean.valueOf(sharedStr).booleanValue();
			// any text but true or false is refused below
			if (!shared && !"false".equalsIgnoreCase(sharedStr)) throw new Exception();
		}
		catch (Exception e)
		{
			throw new Exception("Expected a boolean value for this attribute. attribute: "+SharedSocketAdapter.MULTI_SESSION+" found: '"+sharedStr+"'");
		}
		
		// Only the first caller's attributes configure the adapter; later callers' other
		// attributes are ignored.
		SharedSocketAdapter ssa = (SharedSocketAdapter)adapters.get(port);
		
		if (ssa == null)
		{
			ssa = new SharedSocketAdapter();
			ssa.setAttributes(attributes);
			adapters.put(port, ssa);
		}
		else if (!shared)
		{
			throw new Exception("Attempted to register a second socket adapter with port: "+port+". "+"Only one socket adapter can be used per session unless set in 'shared' mode.");
		}
		
		return ssa;
	}
}
