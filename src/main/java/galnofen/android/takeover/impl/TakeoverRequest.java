/*
 * Per-call request that Takeovers builds, hands to TakeoverPlugin.setDefaultValues, and then
 * passes, as returned, to isAvailable and to getAvailability or loadTakeover.
 */
package galnofen.android.takeover.impl;

import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

/** What a takeover plugin is asked for: a feature (offerwall, featured, video), and whom to tell. */
public class TakeoverRequest {
	/**
	 * The only field that is not final: setFeature can change it after construction, before
	 * isAvailable reads it.
	 */
	private String feature;
	private final TakeoverCallback callback;
	private final TakeoverEvent takeoverEvent;
	/**
	 * Each request gets its own TakeoverResponse, with showBuiltInView false until showBuiltInView
	 * is called on it.
	 */
	private final TakeoverResponse takeoverResponse = new TakeoverResponse();

	public TakeoverRequest(String feature, TakeoverCallback callback, TakeoverEvent takeoverEvent) {
		this.feature = feature;
		this.callback = callback;
		this.takeoverEvent = takeoverEvent;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public TakeoverCallback getCallback() {
		return callback;
	}

	public TakeoverEvent getTakeoverEvent() {
		return takeoverEvent;
	}

	public TakeoverResponse getTakeoverResponse() {
		return takeoverResponse;
	}
}
