/*
 * Stand-in for the JRun server's invoker chain, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package jrun.servlet;

public class JRunInvokerChain
{
	public void invokeNext(Object request, Object response)
	{
	}
}
