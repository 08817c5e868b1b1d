/*
 * Keeps a bounded set of DBConnection objects shared through the static thePool. poolList tracks
 * every live connection by slot, and poolFreeList links idle ones through their next field. get
 * hands out a free connection, or creates one while poolSize is under poolSizeLimit, and otherwise
 * polls every 100 ms until one is released. release puts healthy connections back on the free list
 * and closes those in error or over the limit, and closeIdleConnections closes free ones unused
 * for two minutes; list and counter changes are made while synchronized on the pool.
 */
package com.brimevan.p1;

import com.drabedor.smb.server.disk.Log;

import java.sql.SQLException;

/**
 * A local SQL Pool of JDBC Connections.
 * A free list of allocated connections will be kept.
 */
public class DBConnectionPool
{
	// Max idle time in mills
	private final long MAX_IDLE_TIME = 2 * 60 * 1000;
	
	// The object name generator
	private static int connectionCount = 0;
	// Actual object reference
	public static DBConnectionPool thePool = null;

	// Number of current SQL Connection
	public int poolSize = 0;
	// Maximum JDBC simultaneous Connections
	public int poolSizeLimit = 5;
	
	// Connection free list, first free
	public DBConnection poolFreeList = null;
	// The connection pool 
	public DBConnection poolList[];

	/**
	 * Load the JDBC driver and make this the current pool.
	 */
	public DBConnectionPool()
	{
		// Load the JDBC driver
		Log.trace("P1API - Initialization", "Initializing JDBC");
		try
		{
			// Loading the driver class by name lets it register itself with DriverManager; without
			// it the process exits.
			Class.forName("com.brimevan.jdbc.jDALDriver");
		}
		catch (ClassNotFoundException e)
		{
			Log.error("P1API - Initialization", "Unable to load Driver Class");
			System.exit(-1);
		}

		// Save reference, alloc connection table
		if (thePool != null)
			thePool.closeAll();
				
		// A new pool replaces the previous one as thePool after that pool's free connections are
		// closed. poolList has ten slots beyond the limit, so with the default limit of 5 it holds
		// 15.
		thePool = this;
		poolList = new DBConnection[poolSizeLimit+10];
	}

	/**
	 * Return the connection name for the given number.
	 *
	 * @prefix String value of the connection basename.
	 * @number Connection number.
	 * @return String Connection name.
	 */
	protected String getConnnectionName(String prefix, int number)
	{
		// For example, prefix JavaConnection and number 3 give JavaConnection-3.
		return prefix + "-" + (number);
	}

	/**
	 * Create a new connection and return a reference to it.
	 *
	 * @exception SQLException JDBC Connection Error.
	 */
	protected DBConnection newConnection(int number)
		throws SQLException
	{
		return new DBConnection(this, getConnnectionName("JavaConnection", number));
	}

	/**
	 * Obtain an SQL Connection, waiting until one is available.
	 *
	 * @return DBConnection (new or existing object).
	 * @exception SQLException JDBC Connection Error.
	 */
	public DBConnection get()
		throws SQLException
	{
		while (true)
		{
			DBConnection conn = null;

			// Synchronize the retrieval/first usage
			synchronized(this)
			{
				if (poolFreeList == null)
				{
					// No free connection, create one if the limit allows it
					if (poolSize < poolSizeLimit)
					{
						// Find a free slot for the new connection
						int i = 0;
						// The first empty slot gives the new connection its number, so names are
						// reused after slots are freed. The connection is opened while the lock is
						// held, so other callers of get wait meanwhile.
						for (i = 0; i < poolList.length; i++)
						{
							if (poolList[i] == null)
								break;
						}
						conn = newConnection(i);
						conn.lastUsage = System.currentTimeMillis();
						poolList[i] = conn;
						poolSize++;
					}
				}
				else
				{
					// Return the existing open connection
					conn = poolFreeList;
					// Connections are taken from the head of the list, the same end release pushes
					// to, so the most recently returned one is reused first.
					poolFreeList = poolFreeList.next;
				}
			}

			// If we have obtained a connection then return to caller
			if (conn != null)
			{
				// lastUsage is refreshed on every hand-out, and the idle check compares against
				// this time.
				conn.lastUsage = System.currentTimeMillis();
				return conn;
			}

			// No connections available or allowed, sleep for a bit and
			// then try again
			try
			{
				// Interruptions are ignored and the wait continues, so get only returns with a
				// connection or with an exception from opening one.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Close connections that have remained idle for more than a set time.
	 */
	public void closeIdleConnections()
	{
		int i;
		long currTime;
		DBConnection conn = null;
		
		// Check if there are idle connections
		currTime = System.currentTimeMillis();

		synchronized (this)
		{
			for ( i = 0; i < poolList.length; i++)
			{
				// Check current connection
				conn = poolList[i];
				if (conn == null)
					continue;
				
				// Example: a connection last handed out at time t becomes eligible at the first
				// check at or after t + 120000 ms.
				if (currTime >= (conn.lastUsage + MAX_IDLE_TIME))
				{
					// Find the current connection in the free list
					DBConnection listConn = null, prevConn = null;
					boolean foundConnection = false;
					listConn = poolFreeList;

					// Only connections found on the free list are closed; an idle connection still
					// held by a caller has not been returned and is left alone.
					while ( listConn != null )
					{
						if (listConn == conn)
						{
							if (prevConn == null)
								poolFreeList = listConn.next;
							else prevConn.next = listConn.next;
							foundConnection = true;
							break;
						}
						prevConn = listConn;
						listConn = listConn.next;
					}
					
					if (foundConnection == true )
					{
						// Found connection in the free list
						poolSize--;
						poolList[i] = null;
						try { conn.close(); } catch( SQLException e ) {};
					}
				}
			}
		}
	}
 
 	/**
	 * Remove a specific connection from the connection pool.
	 */
	private void remove(DBConnection conn )
	{
		int i;
		
		// Only the slot is cleared; callers adjust poolSize themselves while holding the same
		// lock.
		for ( i = 0; i < poolList.length; i++)
		{
			if ( poolList[i] == conn)
			{
				poolList[i] = null;
				break;
			}
		}
	}

	/**
	 * Give a connection back, placing it into the free list or closing
	 * it when it is in error or the pool is over its limit.
	 *
	 * @conn DBConnection to release.
	 */
	public void release(DBConnection conn)
	{
		// A connection that is no longer open is not put back, but its slot and count are freed.
		if (conn.isOpen())
		{
			if (conn.inError())
			{
				// Closing happens outside the lock; only the counter and slot updates are
				// synchronized.
				try { conn.close(); } catch ( SQLException e ) {}
				synchronized ( this )
				{
					// Remove error connection from the pool
					poolSize--;
					remove(conn);
				}
			}
			else if (poolSize > poolSizeLimit)
			{
				try { conn.close(); } catch ( SQLException e ) {}
				synchronized ( this )
				{
					// Remove surplus connection from the pool
					poolSize--;
					remove(conn);
				}
			}
			else
			{
				synchronized (this)
				{
					// Healthy connections are pushed on the head of the free list, where get takes
					// them first.
					conn.next = poolFreeList;		 
					poolFreeList = conn;
				}
			}
		}
		else synchronized (this)
		{
			// Remove closed connection from the pool
			poolSize--;
			remove(conn);
		}
	}

	/**
	 * Close all the JDBC Connections in the free list.
	 */
	public void closeAll()
	{
		try
		{
			synchronized (this)
			{
				DBConnection conn = poolFreeList;
				while ( conn != null )
				{
					conn.close();
					poolSize--;
					remove( conn );
					conn = conn.next;
				}
	
				poolFreeList = null;
				// With a limit of 0, get no longer creates connections for this pool.
				poolSizeLimit = 0;
			}
		}
		catch (SQLException s)
		{
		}
	}
}
