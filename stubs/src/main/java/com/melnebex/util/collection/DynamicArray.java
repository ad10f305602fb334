package com.melnebex.util.collection;

import java.util.ArrayList;

/**
 * Stand-in for the utility library's DynamicArray: a growable array.
 */
public class DynamicArray
{
	private ArrayList items_ = new ArrayList();

	public synchronized void add(Object item)
	{
		items_.add(item);
	}

	public synchronized Object get(int index)
	{
		return items_.get(index);
	}

	public synchronized void clear()
	{
		items_.clear();
	}
}
