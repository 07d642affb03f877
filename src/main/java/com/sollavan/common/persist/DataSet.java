/*
 * Holds the rows copied from one result set together with its metadata, and answers column-type
 * questions through a label-to-index map built in setMetaData. Rows are kept in arrival order and
 * can be read by index, by iteration, or as a single result.
 */
package com.sollavan.common.persist;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DataSet implements Iterable<DataSetRow>
{
	private ArrayList<DataSetRow> theRows;
	private ResultSetMetaData theMetaData;
	/**
	 * Maps each column label to its 1-based JDBC index. It is null until setMetaData runs, and it
	 * is keyed by the label's exact case, unlike DataSetRow.
	 */
	private HashMap<String, Integer> theColumnIndexes;
	
	public DataSet()
	{
		theRows = new ArrayList<DataSetRow>();
	}
	
	DataSet(ResultSetMetaData rsmd)
	{
		this();
		theMetaData = rsmd;
	}
	
	public DataSet(int aSize)
	{
		theRows = new ArrayList<DataSetRow>(aSize);
	}
	
	void addRow(DataSetRow aRow)
	{
		theRows.add(aRow);
	}
	
	void setMetaData(ResultSetMetaData aMetaData)
	{
		theMetaData = aMetaData;
		
		try
		{
			for (int i = 1; i <= aMetaData.getColumnCount(); i++)
			{
				String colName = aMetaData.getColumnLabel(i);
				
				if (theColumnIndexes == null)
					theColumnIndexes = new HashMap<String, Integer>(aMetaData.getColumnCount());
				theColumnIndexes.put(colName, i);
			}
		}
		catch (SQLException e)
		{
			
		}
	}

	public String getTableName()
	{
		try
		{
			// Reports the table of the first column only.
			return theMetaData.getTableName(1);
		}
		catch (SQLException e)
		{
			return null;
		}
	}
	
	public int getRowCount()
	{
		return this.theRows.size();
	}
	
	@Override
	public Iterator<DataSetRow> iterator()
	{
		return this.theRows.iterator();
	}
	
	public DataSetRow getRow(int anIndex)
	{
		return this.theRows.get(anIndex);
	}

	public DataSetRow getResult()
	{
		// Returns the row only when there is exactly one; zero rows and several rows both give
		// null.
		if (this.getRowCount() == 1)
			return this.theRows.get(0);
		else
			return null;
	}

	public String getColumnType(String aName)
	{
		// The name must be a label known to setMetaData, matched with its exact case.
		int index = theColumnIndexes.get(aName);
		
		try
		{
			return theMetaData.getColumnClassName(index);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getColumnSQLType(String aName)
	{
		int index = theColumnIndexes.get(aName);

		try
		{
			return theMetaData.getColumnTypeName(index);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		int rowCounter = 0;
		for (DataSetRow row : this.theRows)
		{
			buf.append("Row ").append(++rowCounter).append(": ");
			buf.append(row);
			buf.append("\n");
		}
		
		return buf.toString();
	}
}
