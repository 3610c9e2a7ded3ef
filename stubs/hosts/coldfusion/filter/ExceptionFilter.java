/*
 * Stand-in for the ColdFusion server's exception filter, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package coldfusion.filter;

public class ExceptionFilter
{
	public void handleException(Object request, Object response, Throwable throwable)
	{
	}
}
