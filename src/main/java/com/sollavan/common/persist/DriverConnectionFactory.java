/*
 * Opens MySQL connections through DriverManager from a server, domain, port, database, user,
 * password and extra connection options. Each getConnection call rebuilds the connection string
 * from the current fields, so setter changes apply to the next connection. The options are
 * appended as a query string; the constructor sets zeroDateTimeBehavior=convertToNull.
 */
package com.sollavan.common.persist;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public class DriverConnectionFactory extends ConnectionFactory
{
    private String theServer;
    private String theDomain;
    private int thePort;
    private String theUser;
    private String thePassword;

    private Properties theOptions = new Properties();

    /**
     * Placeholders 1 to 4 produce server.domain:port/database, with the host formed by joining
     * server and domain with a dot.
     */
    private static final String CONNECTION_STRING = "jdbc:mysql://%1$s.%2$s:%3$d/%4$s";

    public DriverConnectionFactory()
    {
        // The no-argument form targets the database named genericd.
        this("genericd");
    }

    public DriverConnectionFactory(String aDatabase)
    {
    	this("dbserver", "corp.example", 3306, aDatabase, "root", "<password>");
    }

    public DriverConnectionFactory(String aServer, String aDomain, int aPort, String aDatabase, String aUser, String aPassword)
    {
        theServer = aServer;
        theDomain = aDomain;
        thePort = aPort;
        theDatabase = aDatabase;
        theUser = aUser;
        thePassword = aPassword;

        theOptions.setProperty("zeroDateTimeBehavior", "convertToNull");
    }

    @Override
    public Connection getConnection() throws ClassNotFoundException, SQLException
    {
        // Loading the driver class registers it with DriverManager before the lookup.
        Class.forName("com.mysql.jdbc.Driver");

        String connectionString = String.format(CONNECTION_STRING, theServer, theDomain, thePort, theDatabase);

        // The first option is preceded by ? and the rest by &, giving for example
        // ?zeroDateTimeBehavior=convertToNull&a=b. Keys and values are not encoded, and Properties
        // does not fix their order.
        boolean first = true;
        for (Map.Entry<Object, Object> prop : theOptions.entrySet())
        {
            if (first)
            {
                connectionString += "?";
                first = false;
            }
            else
                connectionString += "&";

            connectionString += prop.getKey() + "=" + prop.getValue();
        }
        return DriverManager.getConnection(connectionString, theUser, thePassword);
    }

    public String getServer()
    {
        return theServer;
    }

    public void setServer(String aServer)
    {
        theServer = aServer;
    }

    public String getDomain()
    {
        return theDomain;
    }

    public void setDomain(String aDomain)
    {
        theDomain = aDomain;
    }

    public int getPort()
    {
        return thePort;
    }

    public void setPort(int aPort)
    {
        thePort = aPort;
    }

    @Override
    public String getDatabase()
    {
        return theDatabase;
    }

    public String getUser()
    {
        return theUser;
    }

    public void setUser(String aUser)
    {
        theUser = aUser;
    }

    public String getPassword()
    {
        return thePassword;
    }

    public void setPassword(String aPassword)
    {
        thePassword = aPassword;
    }
    
    public String getOption(String aKey)
    {
    	return theOptions.getProperty(aKey);
    }

    /**
     * Options set here take effect on the next getConnection.
     */
    public void setOption(String aKey, String aValue)
    {
    	theOptions.setProperty(aKey, aValue);
    }
}
