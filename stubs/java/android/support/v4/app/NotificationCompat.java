/*
 * Stand-in for the support library's android.support.v4.app.NotificationCompat: takes the place of
 * support-v4 r7's class of the same name (nested classes included), which lacks Builder.build(),
 * setStyle and InboxStyle. Hands on to the platform's Notification.Builder and InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
		public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
		public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
		public Builder setWhen(long when) { mBuilder.setWhen(when); return this; }
		public Builder setNumber(int number) { mBuilder.setNumber(number); return this; }
		public Builder setTicker(CharSequence tickerText) { mBuilder.setTicker(tickerText); return this; }
		public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }
		public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
		public Builder setDeleteIntent(PendingIntent intent) { mBuilder.setDeleteIntent(intent); return this; }
		/**
		 * A null style throws NullPointerException here, unlike the support library, which accepts
		 * null as no style.
		 */
		public Builder setStyle(Style style) { mBuilder.setStyle(style.mStyle); return this; }

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static abstract class Style {
		final Notification.Style mStyle;

		Style(Notification.Style style) {
			mStyle = style;
		}
	}

	public static class InboxStyle extends Style {
		public InboxStyle() {
			super(new Notification.InboxStyle());
		}

		public InboxStyle setBigContentTitle(CharSequence title) {
			((Notification.InboxStyle) mStyle).setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			((Notification.InboxStyle) mStyle).addLine(line);
			return this;
		}
	}
}
