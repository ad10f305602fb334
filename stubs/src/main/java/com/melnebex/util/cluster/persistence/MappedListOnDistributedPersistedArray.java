package com.melnebex.util.cluster.persistence;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the utility library's MappedListOnDistributedPersistedArray: a persisted list of
 * keyed entries, with a look-up of the lowest key from a given one that waits for it to be put.
 */
public class MappedListOnDistributedPersistedArray extends ListOnDistributedPersistedArray
{
	private TreeMap map_ = new TreeMap();

	public MappedListOnDistributedPersistedArray(String name)
	{
		super(name);
		for (int i = 0; i < size(); i++)
		{
			Object[] entry = (Object[])get(i);
			map_.put(entry[0], entry[1]);
		}
	}

	public synchronized void put(int key, Object value)
	{
		add(new Object[] { new Integer(key), value });
		map_.put(new Integer(key), value);
		notifyAll();
	}

	/**
	 * @return the entry with the lowest key >= key, waiting up to ms for one to be put, else null
	 */
	public synchronized Map.Entry getEntryFrom(Integer key, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		Map.Entry entry = map_.ceilingEntry(key);
		long left = ms;
		while (entry == null && left > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				break;
			}
			entry = map_.ceilingEntry(key);
			left = end - System.currentTimeMillis();
		}
		return entry;
	}

	/**
	 * @return the number of entries stored since the last clear
	 */
	public synchronized int getArraySize()
	{
		return size();
	}

	public synchronized void clear()
	{
		super.clear();
		map_.clear();
	}
}
