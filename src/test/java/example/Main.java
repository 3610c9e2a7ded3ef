/*
 * Starts a local HTTP server and makes three calls against it: greet, a tag request and an
 * HttpClient 4 GET, each of which StartTest expects to print a transaction line when the agent is
 * attached.
 */
package example;

import com.sun.net.httpserver.HttpServer;
import coldfusion.tagext.net.HttpTag;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.net.InetSocketAddress;

/**
 * The README example: under the agent, each call below prints a transaction line.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length 2 matches the two bytes of "ok" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders?id=7";
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			System.out.println(greet("world"));
			new HttpTag(url, "get").doEndTag();
			// Consuming the entity reads the body to the end, so the connection is released before
			// the client closes.
			EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
		}
		finally
		{
			server.stop(0);
		}
	}

	static String greet(String name)
	{
		return "Hello, " + name;
	}
}
