package com.melnebex.util.component;

import java.util.Hashtable;

/**
 * Stand-in for the utility library's ComponentHelper: a component's attributes and its open and
 * active flags. Closing does not deactivate.
 */
public class ComponentHelper
{
	private Hashtable attributes_ = new Hashtable();

	private volatile boolean open_ = false;

	private volatile boolean active_ = false;

	public void setAttributes(Hashtable attributes)
	{
		attributes_ = attributes;
	}

	public Hashtable getAttributes()
	{
		return attributes_;
	}

	public Object getAttribute(String name)
	{
		return attributes_.get(name);
	}

	public boolean openComponent() throws Exception
	{
		open_ = true;
		return true;
	}

	public boolean closeComponent() throws Exception
	{
		open_ = false;
		return true;
	}

	/**
	 * @return the previous active state
	 */
	public boolean setComponentActive(boolean active) throws Exception
	{
		boolean previous = active_;
		active_ = active;
		return previous;
	}

	public boolean isComponentOpen()
	{
		return open_;
	}

	public boolean isComponentActive()
	{
		return active_;
	}
}
