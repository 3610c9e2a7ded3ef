/*
 * Stand-in for the Railo server's user-defined function, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package railo.runtime.type;

public class UDFImpl
{
	public Object call(Object pageContext, Object[] args, boolean doIncludePath)
	{
		return args.length;
	}
}
