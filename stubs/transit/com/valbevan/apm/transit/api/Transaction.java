/*
 * Stand-in for the transit library's transaction. Not the real library: on finish it writes one
 * line to standard output with its flavor, tracked flag, duration, properties and any trapped
 * throwable.
 */
package com.valbevan.apm.transit.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction
{
	private final Transit transit;
	private final String flavor;
	private final boolean tracked;
	private final long start = System.nanoTime();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private Throwable trappedThrowable;

	Transaction(Transit transit, String flavor, boolean tracked)
	{
		this.transit = transit;
		this.flavor = flavor;
		this.tracked = tracked;
	}

	public String getFlavor()
	{
		return flavor;
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setTrappedThrowable(Throwable trappedThrowable)
	{
		this.trappedThrowable = trappedThrowable;
	}

	public void finish()
	{
		transit.finished(this);
		System.out.println("TRANSACTION flavor=" + flavor + " tracked=" + tracked + " duration=" + (System.nanoTime() - start) / 1000000 + "ms " + properties
				+ (trappedThrowable == null ? "" : " trapped=" + trappedThrowable));
	}
}
