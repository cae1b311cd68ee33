/*
 * Builds and posts a system notification from a JSON payload. The constructor reads the texts,
 * downloadContent fetches the optional picture into imgBm, getBuilder turns these into a builder
 * that auto-cancels and sends the open intent on tap, and show posts the result. The picture
 * becomes the large icon only if it is downloaded before getBuilder runs.
 */
package galnofen.android.core.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A push notification made from the payload's "title", "text", "summaryText" and "image" (the URL
 * of a picture, downloaded before showing); tapping it sends the open intent.
 */
public class StyledNotification {
	private static final Logger log = new Logger(StyledNotification.class);

	protected final JSONObject payload;
	protected final PendingIntent openIntent;
	protected final int smallIconId;
	protected Bitmap imgBm;
	protected String title;
	protected String text;
	protected String summaryText;

	public StyledNotification(JSONObject payload, PendingIntent openIntent, int smallIconId) {
		this.payload = payload;
		this.openIntent = openIntent;
		this.smallIconId = smallIconId;
		this.title = payload.optString("title");
		this.text = payload.optString("text");
		// The null fallback keeps summaryText null when the key is absent, while title and text
		// fall back to empty strings.
		this.summaryText = payload.optString("summaryText", null);
	}

	/** Downloads the payload's picture, if it names one, into imgBm. */
	public void downloadContent(Context ctx) {
		String image = payload.optString("image", "");
		// With no image key, or an empty one, imgBm stays as it was and no large icon is set.
		if (image.isEmpty()) {
			return;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(image).openConnection();
			// These timeouts, 10 s to connect and 30 s between reads, bound how long show can wait
			// on a stalled host.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try {
				InputStream in = conn.getInputStream();
				// decodeStream gives null for data that is not an image, which also leaves no
				// large icon.
				imgBm = BitmapFactory.decodeStream(in);
				in.close();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, a bad URL included, is only logged, and the notification is still shown
			// without the picture.
			log.w("notification image %s not loaded", image, e);
		}
	}

	public Notification.Builder getBuilder(Context ctx) {
		Notification.Builder builder = new Notification.Builder(ctx).setSmallIcon(smallIconId).setContentTitle(title)
				.setContentText(text).setTicker(text).setContentIntent(openIntent).setAutoCancel(true);
		if (imgBm != null) {
			builder.setLargeIcon(imgBm);
		}
		return builder;
	}

	/**
	 * The download runs on the calling thread before the notification is built and posted.
	 */
	public void show(Context ctx) throws GalnofenException {
		downloadContent(ctx);
		show(ctx, getBuilder(ctx).build());
	}

	/**
	 * Every notification is posted under id 0, so each one replaces the one before it.
	 */
	protected void show(Context ctx, Notification noti) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, noti);
	}
}
