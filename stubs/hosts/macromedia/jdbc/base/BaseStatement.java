/*
 * Stand-in for the Macromedia JDBC driver's statement, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package macromedia.jdbc.base;

public class BaseStatement
{
	public boolean execute(String sql)
	{
		return false;
	}
}
