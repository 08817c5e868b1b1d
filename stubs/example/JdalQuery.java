/*
 * Example of the JDBC driver (com.brimevan.jdbc.jDALDriver, URLs jdbc:jdal:) used as a library:
 * connects with the URL given on the command line, runs the statement given and prints each row
 * as name=value by column name, or the update count. User and password are optional.
 *   java -Djava.library.path=target/native -cp target/classes:$(cat target/classpath) \
 *        example.JdalQuery <url> <statement> [user [password]]
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class JdalQuery
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: example.JdalQuery <url> <statement> [user [password]]");
			System.exit(2);
		}
		Class.forName("com.brimevan.jdbc.jDALDriver");
		try (Connection conn = DriverManager.getConnection(args[0], args.length > 2 ? args[2] : "administrator", args.length > 3 ? args[3] : "");
				Statement stmt = conn.createStatement())
		{
			// A statement that assigns its result (tmp_result := ...) runs as a query, as the program
			// runs it: on the proxy path execute() takes only SELECT and DESCRIBE for queries.
			if (args[1].matches("(?s)\\s*\\w+\\s*:=.*") ? stmt.executeQuery(args[1]) != null : stmt.execute(args[1]))
			{
				try (ResultSet rs = stmt.getResultSet())
				{
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next())
					{
						StringBuilder line = new StringBuilder();
						for (int i = 1; i <= md.getColumnCount(); i++)
						{
							String name = md.getColumnName(i);
							String value = rs.getString(name);
							line.append(i > 1 ? "  " : "").append(name).append('=').append(rs.wasNull() ? "NULL" : value);
						}
						System.out.println(line);
					}
				}
			}
			else
				System.out.println("update count: " + Math.max(stmt.getUpdateCount(), 0));
		}
	}
}
