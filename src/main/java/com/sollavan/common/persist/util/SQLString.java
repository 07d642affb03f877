package com.sollavan.common.persist.util;

import java.util.regex.Pattern;

/*
 * Purpose: A kind of String that has properties which conform to various
 * SQL needs
 */
public class SQLString
	implements Cloneable
{
	private String theString;
	private int theLength;
	private boolean theNullFlag;
	
	/**
	 * A null string renders as SQL null.
	 */
	public SQLString(String aString, int aLength)
	{
		this(aString, aLength, true);
	}
	
	public SQLString(String aString, int aLength, boolean aNullFlag)
	{
		theString = aString;
		theLength = aLength;
		theNullFlag = aNullFlag;
	}
	
	public String getBaseString()
	{
		return theString;
	}
	
	//!--------------------------------------------------------
	//!  All calls to toString return a properly-formatted SQL
	//!  compatible representation of the string, enclosed in
	//!  quotes and truncated to the length defined in the
	//!  constructor
	//!--------------------------------------------------------
	public String toString()
	{
		if (theString == null)
		{
			// With the flag off, a null string renders as an empty literal instead.
			return theNullFlag ? "null" : "''";
		}
		else
		{
			return quoteString(theString, theLength);
		}
	}
	
	/**
	 * A null string yields "is null", without the prefix. With escape on, % and _ are
	 * backslash-escaped before quoting. Truncation then applies to the escaped text.
	 */
	public String getQueryString(boolean escape, String aPrefix)
	{
		if (theString == null)
		{
			return "is null";
		}
		
		String str = theString;
		
		if (escape)
		{
			str = str.replaceAll(Pattern.quote("%"), "\\\\%");
			str = str.replaceAll(Pattern.quote("_"), "\\\\_");
		}
		
		return (aPrefix == null ? "" : aPrefix) + quoteString(str, theLength);
	}
	
	public int getLength()
	{
		return theLength;
	}
	
	private static String quoteString(String aString, int aLength)
	{
		// Truncation happens before the quote check, and the check looks at the untruncated
		// string. For "'abc'" with length 10, endPos goes from 5 to 4 and gives 'abc'; with length
		// 3 it goes from 3 to 2 and gives 'a'.
		StringBuffer buf = new StringBuffer(aLength + 2);
		int startPos = 0;
		int endPos = Math.min(aString.length(), aLength);
		
		// If the string contained in the SQLString starts AND ends with quotes, remove them
		if (aString.length() > 1 && aString.startsWith("'") && aString.endsWith("'"))
		{
			startPos = 1;
			endPos--;
		}
			
		String str = aString.substring(startPos, endPos);
		
		// Escape backslashes and single quotes on the interior of the string
		str = str.replace("\\", "\\\\");
		// Backslashes are doubled first, so the backslash added here is not doubled again: it's
		// becomes 'it\'s'. Output can exceed length plus two.
		str = str.replaceAll("\\'", "\\\\'");
		
		buf.append("'").append(str).append("'");
		
		return buf.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + theLength;
		result = prime * result
				+ ((theString == null) ? 0 : theString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		
		if (obj instanceof String)
		{
			return theString != null && theString.equals(obj);
		}
		
		if (!(obj instanceof SQLString))
			return false;
		
		SQLString other = (SQLString) obj;
		
		if (theLength != other.theLength)
			return false;
		
		if (theString == null)
		{
			if (other.theString != null)
				return false;
		}
		else
		{
			if (!toString().equals(other.toString()))
				return false;
		}
		
		return true;
	}

	@Override
	public SQLString clone()
	{
		SQLString ret;
		
		try
		{
			ret = (SQLString) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			ret = new SQLString("", 1);
		}
		
		if(theString!=null)
		{
			ret.theString = new String(theString);
		}
		else
		{
			ret.theString = null;
		}
		ret.theLength = theLength;
		
		return ret;
	}
}
