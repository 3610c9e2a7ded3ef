/*
 * Checks user-defined transactions: one per call of a matched method, tracked flags, enter and
 * exit methods that bound one transaction, annotated methods, and a throw that still ends its
 * transaction.
 */
package example;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UserDefinedTest
{
	@Test
	public void userDefinedTransactionWrapsEachCall() throws Exception
	{
		String out = Work.capture(() -> {
			Main.greet("a");
			return Main.greet("b");
		});
		// Two calls of greet give two untracked MyFlavor transactions.
		assertEquals(2, out.split("TRANSACTION flavor=MyFlavor tracked=false").length - 1);
	}

	@Test
	public void trackedDefinitionsGiveTrackedTransactions() throws Exception
	{
		assertTrue(Work.capture(() -> {
			Work.tracked();
			return null;
		}).contains("flavor=Tracked tracked=true"));
	}

	@Test
	public void enterAndExitMethodsBoundOneTransaction() throws Exception
	{
		// The enter advice starts the transaction but does nothing on finish, so nothing is
		// reported yet; the transaction waits in the enter pointcut's ThreadLocal.
		assertFalse(Work.capture(() -> {
			Work.open();
			return null;
		}).contains("flavor=Session"));
		// close runs on the same test thread, so its exit advice takes the transaction open left
		// behind and ends it here.
		String out = Work.capture(() -> {
			Work.close();
			return null;
		});
		assertTrue(out.contains("flavor=Session"));
		assertFalse("a second exit has no transaction to end", Work.capture(() -> {
			Work.close();
			return null;
		}).contains("flavor=Session"));
	}

	@Test
	public void annotatedMethodsBecomeTransactionsOfTheirFlavor() throws Exception
	{
		Work work = new Work();
		String out = Work.capture(() -> {
			assertEquals(42L, work.annotated(21L));
			work.base();
			work.annotatedTracked();
			return null;
		});
		assertTrue(out.contains("flavor=Annotated tracked=false"));
		assertTrue(out.contains("flavor=Base tracked=false"));
		assertTrue(out.contains("flavor=AnnotatedTracked tracked=true"));
	}

	@Test
	public void aThrowEndsTheTransactionAndIsRethrown() throws Exception
	{
		IllegalStateException boom = new IllegalStateException("boom");
		String out = Work.capture(() -> {
			try
			{
				Work.run(() -> {
					throw boom;
				});
				fail();
			}
			catch (IllegalStateException e)
			{
				// The exception that escapes is the very instance thrown, not a wrapper.
				assertSame(boom, e);
			}
			return null;
		});
		assertTrue(out.contains("flavor=Work"));
	}
}
