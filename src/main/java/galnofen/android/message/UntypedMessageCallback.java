/*
 * Receives server messages whose type is neither "text" nor "product".
 */
package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;

public interface UntypedMessageCallback extends GalnofenCallback {
	void onUntypedMessageReceive(Message message);
}
