package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * An event: a topic and its payload.
 */
public interface IEvent
{
	Map getPayload();

	String getTopic();
}
