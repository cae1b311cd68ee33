/*
 * Routes server-pushed messages by type. The constructor registers handlers for "text", "product"
 * and the empty type, each wrapping the JSON for its callback, then registers itself for the
 * "message" API method. Each "message" reply's params go to MessageRouter with the shared
 * registry, which picks the handler.
 */
package galnofen.android.message.impl;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.message.Message;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;
import galnofen.android.message.UntypedMessageCallback;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;

import org.json.JSONObject;

/**
 * Messages: the server's unasked "message" replies go to the MessageRouter, which hands type
 * "text" to TextMessageCallback, "product" to ProductMessageCallback, any other to
 * UntypedMessageCallback.
 */
public class MessageApiHandler extends BaseApiHandler {
	private final GalnofenServices services;

	public MessageApiHandler(GalnofenServices services) {
		this.services = services;
		// Captured as final so the anonymous handlers can reach it; each callback is looked up per
		// message, not once.
		final CallbackCenter callbacks = services.getCallbackCenter();
		MessageHandlerRegistry registry = services.getMessageHandlerRegistry();
		registry.registerMessageHandler("text", new MessageHandler() {
			@Override
			public void handleMessage(JSONObject message) {
				callbacks.getCallback(TextMessageCallback.class).onTextMessageReceive(new TextMessage(message));
			}
		});
		registry.registerMessageHandler("product", new MessageHandler() {
			@Override
			public void handleMessage(JSONObject message) {
				callbacks.getCallback(ProductMessageCallback.class).onProductMessageReceive(new ProductMessage(message));
			}
		});
		// The empty-string key is the entry for messages whose type has no handler of its own.
		registry.registerMessageHandler("", new MessageHandler() {
			@Override
			public void handleMessage(JSONObject message) {
				callbacks.getCallback(UntypedMessageCallback.class).onUntypedMessageReceive(new Message(message));
			}
		});
		// Registered only after the three message handlers exist, so routing finds them from the
		// first reply.
		services.getApiHandlerRegistry().registerApiHandler(this);
	}

	@Override
	public String getApiMethod() {
		return "message";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		// Only the reply's params are routed; their type picks the handler.
		MessageRouter.routeMessage(apiPayload.getApiParams().getParams(), services.getMessageHandlerRegistry());
	}

	/**
	 * A failed "message" call is ignored, and no callback hears of it.
	 */
	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
	}
}
