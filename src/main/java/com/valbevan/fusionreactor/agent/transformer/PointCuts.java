/*
 * Collects pointcuts, keeping only those that report themselves active when added, and hands out
 * copies of the current set.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The transformer's registry of pointcuts; only active ones are kept.
 */
public class PointCuts
{
	/**
	 * Copy-on-write, so pointcuts can be added while another thread copies the list.
	 */
	private final List<IPointCut> pointCuts = new CopyOnWriteArrayList<IPointCut>();
	Properties properties;

	public PointCuts(Properties properties)
	{
		this.properties = properties;
	}

	public void addActive(IPointCut pointCut)
	{
		if (pointCut.isActive())
		{
			// isActive is checked once, here; a pointcut that becomes active later is not picked
			// up.
			pointCuts.add(pointCut);
		}
	}

	public void addAllActive(Collection<? extends IPointCut> pointCuts)
	{
		for (IPointCut pointCut : pointCuts)
		{
			addActive(pointCut);
		}
	}

	public List<IPointCut> toList()
	{
		// A snapshot: later additions do not show in a list already returned.
		return new ArrayList<IPointCut>(pointCuts);
	}
}
