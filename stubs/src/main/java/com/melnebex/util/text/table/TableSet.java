package com.melnebex.util.text.table;

import java.util.ArrayList;

/**
 * Stand-in for the utility library's TableSet: named tables of rows, and a text form of them.
 * Each row is a line: 'H' (a header, starting a table), 'V' (a valid row) or 'I' (an invalid
 * one), then its cells, each behind a ','; '\' escapes a '\', ',' or line feed in a cell, and
 * "\0" stands for a null cell.
 */
public class TableSet
{
	private ArrayList tables_ = new ArrayList();

	public void header(String[] headers)
	{
		Row row = new Row(null, true);
		row.data = headers;
		tables_.add(new Table(row));
	}

	public void add(String key, boolean valid, String... values)
	{
		Row row = new Row(key, valid);
		row.data = new String[values.length + 1];
		row.data[0] = key;
		System.arraycopy(values, 0, row.data, 1, values.length);
		add(row);
	}

	public void add(Row row)
	{
		((Table)tables_.get(tables_.size() - 1)).add(row);
	}

	public Table getTable(String name)
	{
		for (int i = 0; i < tables_.size(); i++)
		{
			Table table = (Table)tables_.get(i);
			if (name.equals(table.getName())) return table;
		}
		return null;
	}

	public String encode()
	{
		StringBuffer sb = new StringBuffer();
		for (int t = 0; t < tables_.size(); t++)
		{
			Row[] rows = ((Table)tables_.get(t)).getRows();
			for (int r = 0; r < rows.length; r++)
			{
				sb.append(r == 0 ? 'H' : rows[r].valid ? 'V' : 'I');
				for (int c = 0; c < rows[r].data.length; c++)
				{
					sb.append(',');
					String cell = rows[r].data[c];
					if (cell == null)
					{
						sb.append("\\0");
						continue;
					}
					for (int i = 0; i < cell.length(); i++)
					{
						char ch = cell.charAt(i);
						if (ch == '\\' || ch == ',') sb.append('\\').append(ch);
						else if (ch == '\n') sb.append("\\n");
						else sb.append(ch);
					}
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	public static TableSet decode(String text)
	{
		TableSet set = new TableSet();
		if (text == null) return set;
		int i = 0;
		while (i < text.length())
		{
			char kind = text.charAt(i++);
			ArrayList cells = new ArrayList();
			StringBuffer cell = null;
			boolean isNull = false;
			for (; i < text.length() && text.charAt(i) != '\n'; i++)
			{
				char ch = text.charAt(i);
				if (ch == ',')
				{
					if (cell != null) cells.add(isNull ? null : cell.toString());
					cell = new StringBuffer();
					isNull = false;
				}
				else if (ch == '\\' && i + 1 < text.length())
				{
					char next = text.charAt(++i);
					if (next == '0') isNull = true;
					else cell.append(next == 'n' ? '\n' : next);
				}
				else cell.append(ch);
			}
			i++;
			if (cell != null) cells.add(isNull ? null : cell.toString());
			String[] data = (String[])cells.toArray(new String[cells.size()]);
			if (kind == 'H')
			{
				set.header(data);
			}
			else
			{
				Row row = new Row(null, kind == 'V');
				row.data = data;
				set.add(row);
			}
		}
		return set;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int t = 0; t < tables_.size(); t++)
		{
			Row[] rows = ((Table)tables_.get(t)).getRows();
			sb.append('\n');
			for (int r = 0; r < rows.length; r++)
			{
				for (int c = 0; c < rows[r].data.length; c++)
					sb.append(c == 0 ? "" : " | ").append(rows[r].data[c]);
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
