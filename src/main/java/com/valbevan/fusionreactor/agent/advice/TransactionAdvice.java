package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.Transaction;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

/**
 * Runs the call as a transaction of flavor getFlavor(args). When canBeARecursiveSubTransaction is
 * false and the thread's current transaction has the same flavor, none is started and
 * transaction stays null.
 */
public class TransactionAdvice extends AbstractAdvice
{
	protected Transaction transaction;

	public TransactionAdvice(Object[] args)
	{
		super(args);
	}

	@Override
	public void start(Object[] args)
	{
		String flavor = getFlavor(args);
		Transaction active = AgentImplementationHook.getTransit().getActiveTransaction();
		if (!canBeARecursiveSubTransaction() && active != null && flavor.equals(active.getFlavor()))
		{
			return;
		}
		transaction = AgentImplementationHook.getTransit().startTransaction(flavor, isTrackedTransaction(args));
	}

	@Override
	public void finish(Object[] args)
	{
		if (transaction != null)
		{
			transaction.finish();
		}
	}

	@Override
	public void error(Object[] args)
	{
		if (transaction != null)
		{
			transaction.finish();
		}
	}

	public Transaction getTransaction()
	{
		return transaction;
	}

	/**
	 * The target's simple class name, or the method name for a static method.
	 */
	public String getFlavor(Object[] args)
	{
		return args[1] != null ? args[1].getClass().getSimpleName() : (String) args[2];
	}

	public boolean isTrackedTransaction(Object[] args)
	{
		return false;
	}

	public boolean canBeARecursiveSubTransaction()
	{
		return true;
	}
}
