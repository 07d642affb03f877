/*
 * Stores one result row as a map from lower-cased column name to value, plus the time this row
 * object was created.
 */
package com.sollavan.common.persist;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class DataSetRow
{
	private HashMap<String, Object> theColumns;
	
	private Date theTimeStamp;
	
	public DataSetRow()
	{
		this.theColumns = new HashMap<String, Object>();
		this.theTimeStamp =  new Date();
	}
	
	public Collection<String> getColumnNames()
	{
		// Returns the lower-cased names as a live view of the map's keys.
		return this.theColumns.keySet();
	}
	
	public int getColumnCount()
	{
		return this.theColumns.size();
	}
	
	public Object getValue(String aColumnName)
	{
		// Lower-casing on both get and set makes lookups case-insensitive: setValue("UserId", 5)
		// is found by getValue("userid").
		return this.theColumns.get(aColumnName.toLowerCase());
	}
	
	public void setValue(String aColumnName, Object aColumnValue)
	{
		this.theColumns.put(aColumnName.toLowerCase(), aColumnValue);
	}
	
	public Date getTimeStamp()
	{
		return this.theTimeStamp;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		for (String col : this.theColumns.keySet())
		{
			if (buf.length() > 0)
				buf.append(",");
			buf.append(col).append("=");
			try
			{
				buf.append(this.theColumns.get(col));
			}
			catch (Exception e)
			{
				
			}
		}
		
		return buf.toString();
	}
}
