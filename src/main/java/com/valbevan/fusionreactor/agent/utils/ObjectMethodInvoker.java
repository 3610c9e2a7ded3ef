package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.Method;

/**
 * Calls a method by name on a target, looking in the target's class and then its superclasses,
 * non-public methods included.
 */
public class ObjectMethodInvoker
{
	private final Object target;
	private final String methodName;
	private final Class<?>[] parameterTypes;

	public ObjectMethodInvoker(Object target, String methodName, Class<?>[] parameterTypes)
	{
		this.target = target;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public Object invoke(Object[] args) throws Exception
	{
		for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			try
			{
				Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
				m.setAccessible(true);
				return m.invoke(target, args);
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		throw new NoSuchMethodException(methodName);
	}
}
