/*
 * Stand-in for the ColdFusion server's cfhttp tag, a host the agent weaves into; not its code. It holds only what the
 * pointcuts match and read, for the tests and the README example.
 */
package coldfusion.tagext.net;

public class HttpTag
{
	private final String url;
	private final String method;

	public HttpTag(String url, String method)
	{
		this.url = url;
		this.method = method;
	}

	public String getUrl()
	{
		return url;
	}

	public String getMethod()
	{
		return method;
	}

	public int doEndTag()
	{
		return 6;
	}
}
