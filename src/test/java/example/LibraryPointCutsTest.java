/*
 * Checks that calls into several libraries and host classes become transactions of the expected
 * flavor and description, read from the text Work.capture returns. Servlet calls use a dynamic
 * proxy instead of a container, JDBC and Hibernate use in-memory H2 databases, the Jersey test
 * uses a local server, and the MongoDB test points at a port with no server so the operation
 * fails. A recursive FilterChain and a delegating Lock give the filter and lock pointcuts
 * something to match.
 */
package example;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.sun.jersey.api.client.Client;
import com.sun.net.httpserver.HttpServer;
import jrun.servlet.JRunInvokerChain;
import macromedia.jdbc.base.BaseStatement;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;
import railo.runtime.type.UDFImpl;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LibraryPointCutsTest
{
	static <T> T request(Class<T> type)
	{
		// The proxy answers getMethod, getRequestURI and getProtocol and returns null for
		// everything else, so only methods returning an object or void can be called on it.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getMethod":
					return "GET";
				case "getRequestURI":
					return "/shop";
				case "getProtocol":
					return "HTTP/1.1";
				default:
					return null;
			}
		}));
	}

	@Test
	public void servletServiceAndFilterChainAreRequestTransactions() throws Exception
	{
		HttpServletRequest request = request(HttpServletRequest.class);
		HttpServletResponse response = request(HttpServletResponse.class);
		String out = Work.capture(() -> {
			// Casting to ServletRequest picks the public service overload, which dispatches
			// through the protected HTTP service to doGet because getMethod answers GET.
			new HttpServlet() {
				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				}
			}.service((ServletRequest) request, response);
			return null;
		});
		assertTrue(out, out.contains("flavor=Servlet"));
		assertTrue(out, out.contains("{description=/shop}"));
		out = Work.capture(() -> {
			new Chain().doFilter(request, response);
			return null;
		});
		// doFilter recurses once, yet exactly one FilterChain transaction is expected for the
		// nested pair.
		assertEquals(out, 1, out.split("flavor=FilterChain").length - 1);
		assertTrue(out, out.contains("{description=/shop}"));
	}

	public static class Chain implements FilterChain
	{
		int depth;

		public void doFilter(ServletRequest request, ServletResponse response)
		{
			// depth++ == 0 holds only on the first call, so the chain goes exactly two calls deep.
			if (depth++ == 0)
			{
				doFilter(request, response);
			}
		}
	}

	@Test
	public void driverConnectIsAJdbcConnectionTransaction() throws Exception
	{
		String out = Work.capture(() -> {
			// The description expected is the JDBC URL handed to the driver.
			DriverManager.getConnection("jdbc:h2:mem:pointcuts").close();
			return null;
		});
		assertTrue(out, out.contains("flavor=JDBCConnection"));
		assertTrue(out, out.contains("{description=jdbc:h2:mem:pointcuts}"));
	}

	@Test
	public void jerseyClientRequestIsATransaction() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
		try
		{
			String out = Work.capture(() -> Client.create().resource(url).head());
			assertTrue(out, out.contains("flavor=JerseyClient"));
			assertTrue(out, out.contains("{method=HEAD, description=" + url + ", StatusCode=204}"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void hibernateSessionSaveIsATransaction() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the schema hbm2ddl creates stays for the session.
		SessionFactory factory = new Configuration().addAnnotatedClass(Item.class).setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect").setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
		try
		{
			String out = Work.capture(() -> {
				try (Session session = factory.openSession())
				{
					Item item = new Item();
					item.id = 1L;
					session.beginTransaction();
					session.save(item);
					session.getTransaction().commit();
				}
				return null;
			});
			// split takes a regex, so the braces are escaped and \d+ms accepts any duration;
			// exactly one save transaction is expected.
			assertEquals(out, 1, out.split("flavor=Hibernate tracked=false duration=\\d+ms \\{description=save\\}").length - 1);
		}
		finally
		{
			factory.close();
		}
	}

	@Test
	public void mongoCollectionOperationIsATransactionEvenWhenItFails() throws Exception
	{
		// No server listens on port 1, and the 200 ms server selection timeout makes insert fail
		// quickly with a RuntimeException.
		MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", 1), MongoClientOptions.builder().serverSelectionTimeout(200).build());
		try
		{
			String out = Work.capture(() -> {
				try
				{
					client.getDB("shop").getCollection("items").insert(new BasicDBObject("a", 1));
					// fail() throws an AssertionError, which the RuntimeException catch does not
					// swallow.
					fail();
				}
				catch (RuntimeException expected)
				{
				}
				return null;
			});
			assertEquals(out, 1, out.split("flavor=MongoDB").length - 1);
			// The failed insert is still expected as exactly one transaction, described by
			// operation and namespace.
			assertTrue(out, out.contains("{description=insert shop.items}"));
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void hostStandInsAreTransactions() throws Exception
	{
		String out = Work.capture(() -> {
			new UDFImpl().call(null, new Object[0], false);
			new JRunInvokerChain().invokeNext(null, null);
			// Three host classes are called in turn; the statement call is expected as an
			// untracked transaction described by its SQL.
			return new BaseStatement().execute("select 1");
		});
		assertTrue(out, out.contains("flavor=RailoFunction"));
		assertTrue(out, out.contains("flavor=JRun"));
		assertTrue(out, out.contains("flavor=JDBC tracked=false"));
		assertTrue(out, out.contains("{description=select 1}"));
	}

	@Test
	public void lockImplementationsAreTransactions() throws Exception
	{
		SimpleLock lock = new SimpleLock();
		String out = Work.capture(() -> {
			// Lock comes before unlock because ReentrantLock.unlock throws
			// IllegalMonitorStateException for a thread not holding it.
			lock.lock();
			lock.unlock();
			return lock.tryLock();
		});
		assertTrue(out, out.contains("flavor=Lock tracked=false"));
		assertTrue(out, out.contains("{description=lock}"));
		// Each Lock method called is its own transaction, described by the method's name.
		assertTrue(out, out.contains("{description=tryLock}"));
	}

	public static class SimpleLock implements Lock
	{
		/**
		 * Every method delegates to this ReentrantLock, so the class behaves as a working lock.
		 */
		final ReentrantLock lock = new ReentrantLock();

		public void lock()
		{
			lock.lock();
		}

		public void lockInterruptibly() throws InterruptedException
		{
			lock.lockInterruptibly();
		}

		public boolean tryLock()
		{
			return lock.tryLock();
		}

		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
		{
			return lock.tryLock(time, unit);
		}

		public void unlock()
		{
			lock.unlock();
		}

		public Condition newCondition()
		{
			return lock.newCondition();
		}
	}
}
