/*
 * Listener for a takeover request: Takeovers.load calls onTakeoverRequestStart first and
 * onTakeoverRequestEnd before returning, both with the same TakeoverEvent, and plugins reach the
 * other methods through TakeoverRequest.getCallback.
 */
package galnofen.android.takeover;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.takeover.exception.TakeoverException;

public interface TakeoverCallback extends GalnofenCallback {
	void onTakeoverRequestStart(TakeoverEvent event);

	void onTakeoverLoad(TakeoverEvent event, TakeoverResponse response);

	void onTakeoverFail(TakeoverEvent event, TakeoverException exception);

	void onTakeoverDismiss(TakeoverEvent event);

	void onTakeoverRequestEnd(TakeoverEvent event);
}
