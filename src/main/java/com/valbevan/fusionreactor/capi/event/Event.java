/*
 * Holds a topic string and a raw payload map exactly as passed to the constructor and returns both
 * unchanged through its getters.
 */
package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * The default implementation of {@link IEvent}.
 *
 */
public class Event
    implements IEvent
{

    private Map payload;

    private String topic;

    public Event( String topic,
                  Map map )
    {
        this.payload = map;
        this.topic = topic;
    }

    public Map getPayload()
    {
        return payload;
    }

    public String getTopic()
    {
        return topic;
    }

    public String toString()
    {
        // The label says DefaultEvent rather than Event, so that is the name log output shows.
        return "DefaultEvent [topic=" + topic + ", payload=" + payload + "]";
    }

}
