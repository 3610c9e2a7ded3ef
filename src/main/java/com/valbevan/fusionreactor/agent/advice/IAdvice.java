package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.InvocationHandler;

/**
 * Advice around one call of a woven method: start on entry, then finish with the return value in
 * args[9], or error with the throwable in args[9].
 */
public interface IAdvice extends InvocationHandler
{
	void start(Object[] args);

	void finish(Object[] args);

	void error(Object[] args);
}
