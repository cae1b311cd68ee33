package galnofen.android.core.ui.notification;

import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONObject;

/**
 * A push notification of title and text only, with no picture.
 */
public class SimpleNotification extends StyledNotification {

	public SimpleNotification(JSONObject payload, PendingIntent openIntent, int smallIconId) {
		super(payload, openIntent, smallIconId);
	}

	/**
	 * Skips downloadContent, so no picture is fetched even when the payload names one.
	 */
	@Override
	public void show(Context ctx) {
		show(ctx, getBuilder(ctx).build());
	}
}
