/*
 * Keeps a set of pooled wrappers around connections made by another factory and hands out a free
 * one per request. getConnection tops the pool up to two, reuses a free wrapper, adds a new one
 * while fewer than ten exist, and otherwise polls every 100 ms until a holder releases one.
 * shutdown closes each physical connection and forces release on any still held.
 */
package com.sollavan.common.persist;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledConnectionFactory
	extends ConnectionFactory
{
	private static final int MIN_POOL_SIZE = 2;
	private static final int MAX_POOL_SIZE = 10;
	
	private Logger logger = LoggerFactory.getLogger(PooledConnectionFactory.class);
	private ConnectionFactory theConnectionFactory;
	/**
	 * Wrappers are only added, never removed, and getConnection adds only below ten, so the size
	 * never exceeds ten.
	 */
	private Vector<PooledConnection> thePool = new Vector<PooledConnection>();
	
	public PooledConnectionFactory(ConnectionFactory aFactory)
	{
		theConnectionFactory = aFactory;
	}
	
	public void initialize() throws ClassNotFoundException, SQLException
	{
		for (int i = thePool.size(); i < MIN_POOL_SIZE; i++)
		{			
			addConnectionToPool();
		}
	}
	
	public void shutdown() throws SQLException
	{
		boolean closed;
		
		for (PooledConnection con: thePool)
		{
			closed = con.closeConnection();
			
			while (!closed)
			{
				logger.warn("Connection {} still in use", con);
				// Force the connection back to unused so it can be closed
				con.close();
				closed = con.closeConnection();
			}
		}
	}
	
	@Override
	public synchronized Connection getConnection() throws ClassNotFoundException, SQLException
	{
		for (int i = thePool.size(); i < MIN_POOL_SIZE; i++)
		{			
			addConnectionToPool();
		}
		
		PooledConnection ret = null;
		
		logger.debug("Requested connection: Pool size is {}", thePool.size());
		
		while (ret == null)
		{
			// The loop does not stop at the first free wrapper, so ret ends as the last free one.
			// With A free, B leased and C free, C is leased.
			for (PooledConnection con: thePool)
			{
				String msg = "Connection " + con + " is ";
				
				if (!con.isInUse())
				{
					msg += "not in use";
					ret = con;
				}
				else
				{
					msg += "in use";
				}
				
				logger.debug(msg);
			}
			
			if (ret == null && thePool.size() < MAX_POOL_SIZE)
			{
				logger.debug("All connections used");
				ret = addConnectionToPool();
				
				logger.debug("Created new connection {}", ret);
			}
		
			// Waits with no time limit. An interrupt is printed and the loop keeps polling.
			if (ret == null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		ret.lease();
		
		return ret;
	}
	
	private PooledConnection addConnectionToPool() throws ClassNotFoundException, SQLException
	{
		Connection connection = theConnectionFactory.getConnection();
		PooledConnection ret = new PooledConnection(connection);
		
		thePool.add(ret);
				
		return ret;
	}
}
