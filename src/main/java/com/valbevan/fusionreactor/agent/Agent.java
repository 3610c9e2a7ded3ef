/*
 * The agent's start and dispatch. premain reads the agent properties, makes them the running
 * configuration, registers the ColdFusion instrumentation and adds the PointCutTransformer. Woven
 * methods call invoke through getFusionReactorAgent: it finds the pointcut named in the advice
 * arguments, starts its advice and returns it, or returns null if anything fails.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.api.FRAPI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Agent implements InvocationHandler
{
	private static final Agent instance = new Agent();

	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();
	private final List<IPointCut> pointCuts = new CopyOnWriteArrayList<IPointCut>();

	/**
	 * The argument names the agent properties file; without one the properties are empty.
	 */
	public static void premain(String agentArgs, java.lang.instrument.Instrumentation inst) throws Exception
	{
		Properties props = new Properties();
		if (agentArgs != null && agentArgs.length() > 0)
		{
			InputStream in = new FileInputStream(agentArgs);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		FRAPI.getInstance().setRunningConfiguration(props);
		instance.put("coldfusion", new Instrumentation());
		inst.addTransformer(new PointCutTransformer(props));
	}

	public static Agent getInstance()
	{
		return instance;
	}

	public static InvocationHandler getFusionReactorAgent()
	{
		return instance;
	}

	public Object get(String name)
	{
		return components.get(name);
	}

	public void put(String name, Object component)
	{
		components.put(name, component);
	}

	/**
	 * Returns the index woven code passes in args[5]; a pointcut registered twice keeps its index.
	 */
	public synchronized int register(IPointCut pointCut)
	{
		for (int i = 0; i < pointCuts.size(); i++)
		{
			if (pointCuts.get(i) == pointCut)
			{
				return i;
			}
		}
		pointCuts.add(pointCut);
		return pointCuts.size() - 1;
	}

	/**
	 * args[5] holds the registered index when the weaving adapter set it; otherwise the first
	 * registered pointcut of the class named in args[0] is taken.
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		try
		{
			IPointCut pointCut = null;
			if (args.length > 5 && args[5] instanceof Integer)
			{
				pointCut = pointCuts.get((Integer) args[5]);
			}
			else
			{
				for (IPointCut candidate : pointCuts)
				{
					if (candidate.getClass().getName().equals(args[0]))
					{
						pointCut = candidate;
						break;
					}
				}
				if (pointCut == null)
				{
					pointCut = (IPointCut) Class.forName((String) args[0]).newInstance();
				}
			}
			IAdvice advice = pointCut.getAdvice(args);
			advice.start(args);
			return advice;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
}
