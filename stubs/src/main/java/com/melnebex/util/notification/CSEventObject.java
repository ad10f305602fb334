package com.melnebex.util.notification;

import java.util.EventObject;

/**
 * Stand-in for the utility library's CSEventObject: an event with a source, an id and its data.
 */
public class CSEventObject extends EventObject
{
	private int id_;

	private Object data_;

	public CSEventObject(Object source, int id, Object data)
	{
		super(source);
		id_ = id;
		data_ = data;
	}

	public int getId()
	{
		return id_;
	}

	public Object getData()
	{
		return data_;
	}
}
