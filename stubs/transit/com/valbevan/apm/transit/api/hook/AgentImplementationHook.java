/*
 * Stand-in for the transit library's hook, which the agent reaches its transit through. Not the
 * real library: a small working replacement that ships in the agent jar.
 */
package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.Transit;

public class AgentImplementationHook
{
	private static final Transit transit = new Transit();

	public static Transit getTransit()
	{
		return transit;
	}
}
