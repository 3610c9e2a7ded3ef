package com.valbevan.fusionreactor.agent.exceptions;

/**
 * Thrown for a user-defined pointcut definition that cannot be parsed.
 */
public class PointCutException extends Exception
{
	public PointCutException(String message)
	{
		super(message);
	}
}
