package com.melnebex.util.text.table;

import java.io.Serializable;

/**
 * Stand-in for the utility library's table Row: its cells, the first being its key, and a
 * valid flag.
 */
public class Row implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String[] data;

	public boolean valid;

	public Row(String key, boolean valid)
	{
		this.data = new String[] { key };
		this.valid = valid;
	}
}
