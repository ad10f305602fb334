package com.melnebex.util.text.table;

import java.util.ArrayList;

/**
 * Stand-in for the utility library's Table: a header row at 0, then data rows. Its name is the
 * first header.
 */
public class Table
{
	private ArrayList rows_ = new ArrayList();

	Table(Row header)
	{
		rows_.add(header);
	}

	void add(Row row)
	{
		rows_.add(row);
	}

	public String getName()
	{
		return getRows()[0].data[0];
	}

	public Row[] getRows()
	{
		return (Row[])rows_.toArray(new Row[rows_.size()]);
	}

	/**
	 * @return the index of the first data row whose first cell is the key, else -1
	 */
	public int getRow(String key)
	{
		for (int i = 1; i < rows_.size(); i++)
		{
			Row row = (Row)rows_.get(i);
			if (key.equals(row.data[0])) return i;
		}
		return -1;
	}

	public String getValue(int row, String column)
	{
		String[] header = ((Row)rows_.get(0)).data;
		String[] data = ((Row)rows_.get(row)).data;
		for (int i = 0; i < header.length; i++)
		{
			if (column.equals(header[i])) return i < data.length ? data[i] : null;
		}
		return null;
	}
}
