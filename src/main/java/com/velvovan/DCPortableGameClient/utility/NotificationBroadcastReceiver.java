/*
 * Posts a local notification built from the extras of a received broadcast, and keeps a running
 * list of message texts so repeated notifications stack into one inbox-style entry. Every post
 * reuses notification id 10, which replaces the previous notification with one that shows all
 * texts gathered so far and their count. When the user swipes the notification away, its delete
 * intent sends deleteAction back to this receiver. The receiver then empties the list so the next
 * notification starts fresh. The list is static, so it lasts only as long as the process.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;

import java.util.ArrayList;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public final String deleteAction = "LOCAL_NOTIFICATION_DELETE";
	public final int notificationID = 10;
	/**
	 * Holds the texts of notifications posted since the last delete action, in arrival order, and
	 * is shared by all receiver instances.
	 */
	public static ArrayList<String> stackedMessageList = new ArrayList<String>();
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(intent.getAction() != null && intent.getAction().equals(deleteAction))
			{
				if(stackedMessageList.size() > 0)
				{
					Log.d("Local Noti test", "Clear Stack");
					//Clear Notification Stack
					stackedMessageList.clear();
				}
				else
					Log.d("Local Noti test", "stackList size = 0" + "  Intent action :" + intent.getAction());
			}
			else
			{
				// Intent param
				String content_title = intent.getStringExtra("content_title");
				String content_text = intent.getStringExtra("content_text");
				String ticker_text = intent.getStringExtra("ticker_text");
				// A missing when extra gives 0, which is passed unchanged to setWhen.
				long when = intent.getLongExtra("when", 0);
				String userData = intent.getStringExtra("userData");
				boolean useVibrate = intent.getBooleanExtra("useVibrate", false);
				boolean useSound = intent.getBooleanExtra("useSound", false);
				boolean useLights = intent.getBooleanExtra("useLights", false);

				NotificationManager notification_mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notification_intent = new Intent(context, DCPortableGameClient.class);
		
				//Stack Message
				Intent delete_intent = new Intent(context, this.getClass());
				// The explicit component and package keep the delete broadcast addressed to this
				// receiver in this app.
				delete_intent.setAction(deleteAction);
				delete_intent.setPackage( context.getPackageName() );
				// Request code 0 with FLAG_UPDATE_CURRENT means every post updates the same delete
				// PendingIntent rather than creating a new one.
				PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, delete_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
				final String META_NOTIFICATION_ICON = "galnofen.android.cppwrapper.notification.icon";
				// The icon comes from a drawable named in a manifest meta-data entry. It falls
				// back to the app icon when the entry is absent or names no drawable, and stays 0
				// if the lookup throws.
				int icon = 0;
				try{
					final PackageManager pm = context.getPackageManager();
					final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					if( appInfo.metaData != null ){
						Bundle metaData = appInfo.metaData;
						if( metaData.containsKey(META_NOTIFICATION_ICON)){
							String iconName = metaData.getString(META_NOTIFICATION_ICON);
							icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
						}
					}
					
					if( icon == 0 )
						icon = context.getApplicationInfo().icon;
					
				}catch(Exception e){
					Log.d("SysUtils", "Get icon failed: "+e.getMessage());
					e.printStackTrace();
				}

				stackedMessageList.add(content_text);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setAutoCancel(true);
				builder.setContentTitle(content_title);
				builder.setContentText(content_text);
				builder.setSmallIcon( icon );
				builder.setWhen(when);
				// The badge count equals the number of stacked texts, for example 3 after three
				// posts with no delete in between.
				builder.setNumber(stackedMessageList.size());
				builder.setDeleteIntent(deleteIntent);
				
				//Stack Messages
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(content_title);
				
				for(int i=0 ; i < stackedMessageList.size(); i++)
				{
					inboxStyle.addLine(stackedMessageList.get(i));
				}
				
				builder.setStyle(inboxStyle);
				
				if( ticker_text != null && ticker_text.length() > 0 )
					builder.setTicker(ticker_text);
				
				if( userData != null && userData.length() > 0 )
					notification_intent.putExtra("NotifyUserData", userData);
				
				
				// The defaults mask is built by OR-ing only the requested flags, and with none
				// requested setDefaults is skipped.
				int settings = 0;
				if( useVibrate )
					settings |= android.app.Notification.DEFAULT_VIBRATE;
				
				if( useSound )
					settings |= android.app.Notification.DEFAULT_SOUND;
				
				if( useLights )
					settings |= android.app.Notification.DEFAULT_LIGHTS;
				
				if( settings != 0 )
					builder.setDefaults(settings);
				
				// Tapping opens the game activity, which receives userData as NotifyUserData when
				// it is non-empty.
				PendingIntent content_intent = PendingIntent.getActivity(context, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(content_intent);

				notification_mgr.notify(notificationID, builder.build());
				
			}
		}
		catch(SecurityException e)
		{
			// A SecurityException is logged and the broadcast is otherwise dropped.
			Log.d("Local Noti test", "e :" +e.getMessage());
		}
	}

}
