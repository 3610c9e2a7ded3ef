package example;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * Methods the test agent properties and annotations name, and the capture of the lines the
 * transit stand-in prints.
 */
public class Work
{
	public static Object run(Callable<?> body) throws Exception
	{
		return body.call();
	}

	public static void tracked()
	{
	}

	public static void open()
	{
	}

	public static void close()
	{
	}

	@Transaction("Annotated")
	public long annotated(long value)
	{
		return value * 2;
	}

	@BaseTransaction("Base")
	public void base()
	{
	}

	@TrackedTransaction("AnnotatedTracked")
	public void annotatedTracked()
	{
	}

	/**
	 * Runs the body and returns what it printed to standard output.
	 */
	public static String capture(Callable<?> body) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			body.call();
		}
		finally
		{
			System.setOut(out);
		}
		out.print(bytes);
		return bytes.toString();
	}
}
