package galnofen.android.core.ui.notification;

import android.app.PendingIntent;

import org.json.JSONObject;

/**
 * A push notification of title and text with the payload's picture as its large icon.
 */
public class RichNotification extends StyledNotification {

	/**
	 * Adds nothing to StyledNotification; its show downloads the picture before building.
	 */
	public RichNotification(JSONObject payload, PendingIntent openIntent, int smallIconId) {
		super(payload, openIntent, smallIconId);
	}
}
