/*
 * Stand-in for the ColdFusion server's FtpTag, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package coldfusion.tagext.net;

public class FtpTag
{
	public int doEndTag()
	{
		return 6;
	}
}
