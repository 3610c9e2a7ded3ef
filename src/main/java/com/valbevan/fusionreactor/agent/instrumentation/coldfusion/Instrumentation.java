package com.valbevan.fusionreactor.agent.instrumentation.coldfusion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread time spent on each ColdFusion template line. Each setCurrentLineNo charges the time
 * since the previous one to the previous "path:line"; finishThreadTracker charges the last line
 * and returns the totals in nanoseconds.
 */
public class Instrumentation
{
	private final ThreadLocal<Tracker> trackers = new ThreadLocal<Tracker>();

	static class Tracker
	{
		final Map<String, Long> lineTimes = new LinkedHashMap<String, Long>();
		String currentLine;
		long lineStart;

		void charge(long nanoTime)
		{
			if (currentLine != null)
			{
				Long spent = lineTimes.get(currentLine);
				lineTimes.put(currentLine, (spent == null ? 0L : spent) + nanoTime - lineStart);
			}
		}
	}

	public void initializeThreadTracker()
	{
		trackers.set(new Tracker());
	}

	/**
	 * Ignored on a thread whose tracker was not initialized.
	 */
	public void setCurrentLineNo(int line, String path, long nanoTime)
	{
		Tracker tracker = trackers.get();
		if (tracker != null)
		{
			tracker.charge(nanoTime);
			tracker.currentLine = path + ":" + line;
			tracker.lineStart = nanoTime;
		}
	}

	public Map<String, Long> finishThreadTracker(long nanoTime)
	{
		Tracker tracker = trackers.get();
		trackers.remove();
		if (tracker == null)
		{
			return null;
		}
		tracker.charge(nanoTime);
		return tracker.lineTimes;
	}
}
