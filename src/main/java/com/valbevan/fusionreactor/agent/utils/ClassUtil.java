package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.Agent;

/**
 * Names the class whose static getFusionReactorAgent woven code calls.
 */
public class ClassUtil
{
	public static Class<?> getFusionReactorAgentBeanClass()
	{
		return Agent.class;
	}

	public static String getInternalName(Class<?> clazz)
	{
		return clazz.getName().replace('.', '/');
	}
}
