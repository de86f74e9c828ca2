package com.norradex.videocore.internal;

/**
 * A small Stopwatch class to provide logging instrumentation.
 * 
 * This class will keep track of how long a block of code takes to execute.
 */
public final class Stopwatch
{
	private long startTimeInMilliSec = 0;
	private long endTimeInMillisSec = 0;

	/**
	 * Starts the stop watch.
	 * 
	 * @return This Stopwatch instance.
	 */
	public Stopwatch start()
	{
		startTimeInMilliSec = System.currentTimeMillis();
		// Marks the watch as not stopped; read the elapsed time only after stop().
		endTimeInMillisSec = Long.MIN_VALUE;

		return this;
	}

	/**
	 * Stop the Stop watch.
	 */
	public Stopwatch stop()
	{
		endTimeInMillisSec = System.currentTimeMillis();

		return this;
	}

	/**
	 * @return The time, in milliseconds, that has passed between Start and Stop.
	 */
	public long elapsedTimeInMilliseconds()
	{
		// This is wall-clock time, e.g. a start of 1000 and a stop of 1250 gives 250.
		return endTimeInMillisSec - startTimeInMilliSec;
	}
}
