/*
 * Stand-in for the ColdFusion server's service, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package coldfusion.server;

public class CFService
{
	public void setupMonitoringService()
	{
	}
}
