/*
 * Receives each server message of type "text" as a TextMessage.
 */
package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;

public interface TextMessageCallback extends GalnofenCallback {
	void onTextMessageReceive(TextMessage message);
}
