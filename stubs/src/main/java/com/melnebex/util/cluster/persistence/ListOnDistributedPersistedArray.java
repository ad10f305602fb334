package com.melnebex.util.cluster.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Stand-in for the utility library's ListOnDistributedPersistedArray: a list kept in one local
 * file (no replication). Each record is a length and a serialized object; a new list of the
 * same name reads them back.
 */
public class ListOnDistributedPersistedArray
{
	private File file_;

	private ArrayList items_ = new ArrayList();

	private DataOutputStream out_;

	public ListOnDistributedPersistedArray(String name)
	{
		file_ = new File(name);
		try
		{
			if (file_.getParentFile() != null) file_.getParentFile().mkdirs();
			if (file_.exists())
			{
				DataInputStream in = new DataInputStream(new FileInputStream(file_));
				try
				{
					while (true)
					{
						byte[] record = new byte[in.readInt()];
						in.readFully(record);
						items_.add(new ObjectInputStream(new ByteArrayInputStream(record)).readObject());
					}
				}
				catch (EOFException end)
				{
				}
				finally
				{
					in.close();
				}
			}
			out_ = new DataOutputStream(new FileOutputStream(file_, true));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot open persisted list " + name + ": " + e, e);
		}
	}

	public synchronized void add(Object item)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(item);
			oos.close();
			out_.writeInt(bytes.size());
			bytes.writeTo(out_);
			out_.flush();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot write persisted list " + file_ + ": " + e, e);
		}
		items_.add(item);
	}

	public synchronized int size()
	{
		return items_.size();
	}

	public synchronized Object get(int index)
	{
		return items_.get(index);
	}

	public synchronized void clear()
	{
		try
		{
			out_.close();
			out_ = new DataOutputStream(new FileOutputStream(file_, false));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot clear persisted list " + file_ + ": " + e, e);
		}
		items_.clear();
	}
}
