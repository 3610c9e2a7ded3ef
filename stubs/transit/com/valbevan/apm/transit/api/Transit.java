/*
 * Stand-in for the transit library's transaction registry: per-thread stacks of running
 * transactions. Not the real library.
 */
package com.valbevan.apm.transit.api;

import java.util.ArrayDeque;
import java.util.Deque;

public class Transit
{
	private final ThreadLocal<Deque<Transaction>> active = new ThreadLocal<Deque<Transaction>>()
	{
		@Override
		protected Deque<Transaction> initialValue()
		{
			return new ArrayDeque<Transaction>();
		}
	};

	public Transaction startTransaction(String flavor, boolean tracked)
	{
		Transaction transaction = new Transaction(this, flavor, tracked);
		active.get().push(transaction);
		return transaction;
	}

	/**
	 * The innermost running transaction of this thread, or null.
	 */
	public Transaction getActiveTransaction()
	{
		return active.get().peekFirst();
	}

	/**
	 * The outermost running transaction of this thread, or null.
	 */
	public Transaction getActiveMasterTransaction()
	{
		return active.get().peekLast();
	}

	void finished(Transaction transaction)
	{
		active.get().remove(transaction);
	}
}
