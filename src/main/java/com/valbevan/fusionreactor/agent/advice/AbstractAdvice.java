package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.Method;

/**
 * Advice that does nothing by default. The woven exit calls invoke, with args[6] set to
 * Boolean.TRUE when the method threw; a failure in the advice never reaches the woven method.
 */
public abstract class AbstractAdvice implements IAdvice
{
	protected Object[] args;

	public AbstractAdvice(Object[] args)
	{
		this.args = args;
	}

	public void start(Object[] args)
	{
	}

	public void finish(Object[] args)
	{
	}

	public void error(Object[] args)
	{
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		try
		{
			if (Boolean.TRUE.equals(args[6]))
			{
				error(args);
			}
			else
			{
				finish(args);
			}
		}
		catch (Throwable t)
		{
		}
		return null;
	}
}
