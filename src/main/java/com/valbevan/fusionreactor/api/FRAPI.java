package com.valbevan.fusionreactor.api;

import java.util.Properties;

/**
 * Gives the pointcuts the agent's running configuration, the agent properties premain read.
 */
public class FRAPI
{
	private static final FRAPI instance = new FRAPI();

	private Configuration runningConfiguration = new Configuration(new Properties());

	public static FRAPI getInstance()
	{
		return instance;
	}

	public Configuration getRunningConfiguration()
	{
		return runningConfiguration;
	}

	public void setRunningConfiguration(Properties properties)
	{
		runningConfiguration = new Configuration(properties);
	}

	public static class Configuration
	{
		private final Properties properties;

		Configuration(Properties properties)
		{
			this.properties = properties;
		}

		/**
		 * The default is returned for a missing or non-numeric value.
		 */
		public int getIntValue(String key, int defaultValue)
		{
			try
			{
				return Integer.parseInt(properties.getProperty(key).trim());
			}
			catch (RuntimeException e)
			{
				return defaultValue;
			}
		}
	}
}
