/*
 * Obtains connections from a DataSource bound in JNDI under java:/ followed by the database name,
 * for example java:/genericd by default.
 */
package com.sollavan.common.persist;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JNDIConnectionFactory extends ConnectionFactory
{
    public JNDIConnectionFactory()
    {
        this("genericd");
    }

    public JNDIConnectionFactory(String aDatabase)
    {
        theDatabase = aDatabase;
    }

    @Override
    public Connection getConnection() throws ClassNotFoundException, SQLException
    {

        Context ctx = null;
        try
        {
            // A new InitialContext is made on each call and closed in the finally block; naming
            // errors from the lookup or the close are rethrown as SQLException.
            ctx = new InitialContext();

            // The cast succeeds only if the object bound under this name is a DataSource.
            DataSource ds =( DataSource )ctx.lookup( "java:/" + theDatabase );

            return ds.getConnection();
        }
        catch (NamingException ne)
        {
            throw new SQLException(ne);
        }
        finally
        {
            try
            {
                if (ctx != null)
                    ctx.close();
            }
            catch (NamingException ne)
            {
                throw new SQLException(ne);
            }
        }
    }
}
