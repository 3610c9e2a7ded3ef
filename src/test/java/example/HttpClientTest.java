/*
 * Runs a local HTTP server and checks that requests through commons HttpClient and through
 * HttpClient 4 become transactions carrying method, URL, query string and status code. The server
 * starts once for the class and is stopped after all its tests.
 */
package example;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpClientTest
{
	static HttpServer server;
	static String base;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Length -1 sends no body; the path /missing gets 404 so a failing status can be
			// checked.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void commonsHttpClientExecuteMethodIsOneTransaction() throws Exception
	{
		String out = Work.capture(() -> new HttpClient().executeMethod(new GetMethod(base + "/missing?id=7")));
		// One occurrence of TRANSACTION splits the text into two pieces, so exactly one
		// transaction is expected for executeMethod.
		assertEquals(out, 1, out.split("TRANSACTION").length - 1);
		assertTrue(out, out.contains("flavor=HTTPClient"));
		assertTrue(out, out.contains("QueryString=id=7"));
		assertTrue(out, out.contains("description=" + base + "/missing?id=7"));
		assertTrue(out, out.contains("method=GET"));
		assertTrue(out, out.contains("StatusCode=404"));
	}

	@Test
	public void httpClient4ExecuteCutsALongDescription() throws Exception
	{
		String path = "/orders/0123456789012345678901234567890123456789";
		String out = Work.capture(() -> {
			try (CloseableHttpClient client = HttpClients.createDefault())
			{
				EntityUtils.consume(client.execute(new HttpGet(base + path + "?id=7")).getEntity());
			}
			return null;
		});
		// The description is the URL with its query; at least 66 characters even with a one-digit
		// port, it is cut to its first 61 and ends with "...".
		assertTrue(out, out.contains("{method=GET, QueryString=id=7, description=" + (base + path).substring(0, 61) + "..., StatusCode=200}"));
	}

	@Test
	public void httpClient4ExecuteWithHostAndRequest() throws Exception
	{
		String out = Work.capture(() -> {
			try (CloseableHttpClient client = HttpClients.createDefault())
			{
				EntityUtils.consume(client.execute(HttpHost.create(base), new BasicHttpRequest("GET", "/a?x=1")).getEntity());
			}
			return null;
		});
		// Given a host and a relative request, the description still joins them into the full URL.
		assertTrue(out, out.contains("{QueryString=x=1, description=" + base + "/a?x=1, method=GET, StatusCode=200}"));
	}
}
