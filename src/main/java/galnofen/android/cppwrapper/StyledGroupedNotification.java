/*
 * Builds and posts a push notification, on Android 4.1 (API 16) or later only. When no image is
 * present, the text is added to a shared message stack and shown as an inbox list with a count and
 * a delete intent. Otherwise the image is shown in big-picture style. Both paths post under one
 * shared notification id, so each notification replaces the previous one.
 */
package galnofen.android.cppwrapper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.ui.notification.StyledNotification;

import org.json.JSONObject;

public class StyledGroupedNotification extends StyledNotification {

  public StyledGroupedNotification(JSONObject payload, PendingIntent openIntent, int smallIconId) {
    super(payload, openIntent, smallIconId);
  }

  @Override
  public void show(Context ctx) throws GalnofenException {

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
      throw new GalnofenException("Android Version < 16");
    }
    downloadContent(ctx);
    Notification.Style style = null;

    Notification.Builder builder = getBuilder(ctx);
    if(imgBm == null){
      // Without an image, stack messages into an inbox-style notification
      Intent i = new Intent(ctx, GalnofenPushNotificationBroadcastReceiver.class);
      i.setAction(GalnofenPushNotificationBroadcastReceiver.GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one delete PendingIntent across
      // notifications.
      PendingIntent deleteIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

      // Added before reading the list, so the count includes this message, e.g. the third stacked
      // message gives setNumber(3).
      GalnofenPushNotificationServices.addStackedMessage(this.text);
      ArrayList<String> messageList = GalnofenPushNotificationServices.getStackedMessageList();
      builder.setNumber(messageList.size());

      builder.setDeleteIntent(deleteIntent);
      style = new Notification.InboxStyle(builder);
      for(int line = 0; line < messageList.size() ; line++)
        ((Notification.InboxStyle)style).addLine(messageList.get(line));
      ((Notification.InboxStyle)style).setBigContentTitle(this.title);
      ((Notification.InboxStyle)style).setSummaryText(this.summaryText);
    } else {
      style = new Notification.BigPictureStyle(builder)
              .bigPicture(imgBm)
              .setBigContentTitle(this.title)
              .setSummaryText(this.summaryText);
    }

    if (style != null) {
      show(ctx,style.build());
    }

  }


  @Override
  protected void show(Context ctx,Notification noti) {
    NotificationManager notificationManager = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);

    // Same id every time, so the system replaces any earlier notification instead of adding
    // another.
    notificationManager.notify(GalnofenPushNotificationServices.notificationId, noti);
  }
}
