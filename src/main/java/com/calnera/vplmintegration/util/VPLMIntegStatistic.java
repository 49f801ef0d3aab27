package com.calnera.vplmintegration.util;

/**
 * Measures the duration of one step of the synchronization and traces it when the step ends.
 */
public class VPLMIntegStatistic {

	private final String eventName;

	private long startNanos;

	public VPLMIntegStatistic(String eventName) {
		this.eventName = eventName;
	}

	/** Starts the measure; returns this statistic. */
	public VPLMIntegStatistic beginEvent() {
		startNanos = System.nanoTime();
		return this;
	}

	/** Ends the measure and traces "[STAT] name: n ms"; returns the duration in milliseconds. */
	public long endEvent() {
		long durationMillis = (System.nanoTime() - startNanos) / 1000000L;
		VPLMIntegTraceUtil.trace(null, "[STAT] " + eventName + ": " + durationMillis + " ms");
		return durationMillis;
	}
}
