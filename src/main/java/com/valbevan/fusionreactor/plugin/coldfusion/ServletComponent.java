package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.agent.Agent;

/**
 * Created once ColdFusion's monitoring service is set up; holds ColdFusion's class loader and is
 * registered with the agent as "servletcomponent".
 */
public class ServletComponent
{
	private final ClassLoader classLoader;

	public ServletComponent(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
		Agent.getInstance().put("servletcomponent", this);
	}
}
