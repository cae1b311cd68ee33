/*
 * Receives push intents through startService and handles them in order on the IntentService worker
 * thread. startService creates a partial wake lock once and acquires it, then routes the intent to
 * this class. onHandleIntent releases the lock in finally. Registration results go to the
 * "googlepush" plugin when Galnofen is ready. Messages go to the plugin while the app is in the
 * foreground; otherwise they become a system notification chosen by SDK level. Static state shared
 * across calls: the stacked message list, the pending push intents keyed by UUID, and the
 * isRegistering flag.
 */
package galnofen.android.cppwrapper;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.ui.notification.RichNotification;
import galnofen.android.core.ui.notification.SimpleNotification;
import galnofen.android.plugins.GooglepushPlugin;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.ProcessUtil;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

/**
 * Service for managing GCM notifications.
 */
public class GalnofenPushNotificationServices extends IntentService {

	/** The Constant WAKELOCK_KEY. */
	public static final String WAKELOCK_KEY = "galnofen-gcm";

	/** The s wake lock. */
	private static PowerManager.WakeLock sWakeLock;

	/** The log. */
	private static Logger log = new Logger(GalnofenPushNotificationServices.class);

	/** The is registering. */
	private static AtomicBoolean isRegistering = new AtomicBoolean(false);

	/** The notification id. */
	public static int notificationId = 0;

	/** The total num of message. */
	public static int totalNumOfMessage = 0;

	/**
	 * Holds distinct non-empty strings in insertion order, newest last; the delete action clears
	 * it.
	 */
	public static ArrayList<String> stackedMessageList = new ArrayList<String>();

	/**
	 * Maps the UUID stored under the "galnofen+push" extra of a notification's intent to the push
	 * intent that produced it; this class only adds entries.
	 */
	public static final ConcurrentHashMap<String, Intent> pendingPushIntents = new ConcurrentHashMap<String, Intent>();

	/**
	 * "GalnofenGCM" is passed to IntentService, which uses it to name its worker thread.
	 */
	public GalnofenPushNotificationServices() {
		this("GalnofenGCM", null);
	}

	/**
	 * Instantiates a new galnofen notification service.
	 * 
	 * @param name
	 *            the service name
	 */
	protected GalnofenPushNotificationServices(String name) {
		this(name, null);
	}

	/**
	 * Instantiates a new galnofen notification service.
	 * 
	 * @param senderIds
	 *            the sender ids
	 */
	protected GalnofenPushNotificationServices(String name, String senderIds[]) {
		// senderIds is not used; only the name reaches IntentService.
		super(name);
	}

	/**
	 * Instantiates a new galnofen notification service.
	 * 
	 * @param senderIds
	 *            the sender ids
	 */
	protected GalnofenPushNotificationServices(String... senderIds) {
		// Sender IDs are ignored here as well, and the default name is used.
		this("GalnofenGCM", null);
	}

	/**
	 * Start service.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param intent
	 *            the intent
	 */
	public static void startService(Context ctx, Intent intent) {
		// Locking on the class makes the lazy creation happen once, and it uses the same lock as
		// acquireWakelock and releaseWakelock.
		synchronized (GalnofenPushNotificationServices.class) {
			if (sWakeLock == null) {
				log.d("Acquiring Partial Wakelock");
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}

		/*Always route the intent to this service class*/
		intent.setClassName(ctx, GalnofenPushNotificationServices.class.getCanonicalName());
		// Acquired before startService so the device stays awake until onHandleIntent's finally
		// releases it; a default wake lock counts references, so each acquire here is matched by
		// one release per handled intent.
		acquireWakelock();

		ctx.startService(intent);
	}

	/**
	 * Register.
	 * 
	 * @param context
	 *            the context
	 * @param senderIds
	 *            the sender ids
	 */
	public static void register(final Context context, String senderIds) {
		// isRegistering blocks a second REGISTER request until a REGISTRATION result with an error
		// or a registration_id resets it in handleRegistration.
		if (!isRegistering.get()) {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			intent.putExtra("sender", senderIds);
			context.startService(intent);
			isRegistering.set(true);
		}
	}

	public static ArrayList<String> getStackedMessageList() {
		return stackedMessageList;
	}

	/**
	 * An existing entry moves to the end instead of being duplicated. Example: [A, B] plus A gives
	 * [B, A]. Null and empty strings are ignored.
	 */
	public static void addStackedMessage(String stackedMessage) {
		if (stackedMessage != null && !stackedMessage.equals("")) {
			if (stackedMessageList.contains(stackedMessage)) {
				stackedMessageList.remove(stackedMessage);
			}

			stackedMessageList.add(stackedMessage);
		}
	}

	public static void removeStackedMessage(String stackedMessage) {
		if (stackedMessage != null && !stackedMessage.equals("")) {
			if (stackedMessageList.contains(stackedMessage)) {
				stackedMessageList.remove(stackedMessage);
			}
		}
	}

	public static void removeAllStackedMessage() {
		// Size check only skips clear() on an already empty list.
		if (stackedMessageList.size() > 0)
			stackedMessageList.clear();
	}

	/**
	 * Acquire wakelock.
	 */
	public static void acquireWakelock() {
		synchronized (GalnofenPushNotificationServices.class) {
			// No-op until startService has created the lock.
			if (sWakeLock != null) {
				sWakeLock.acquire();
			}
		}
	}

	/**
	 * Release wakelock.
	 */
	public static void releaseWakelock() {
		synchronized (GalnofenPushNotificationServices.class) {
			// Releases only a lock that is held; an error thrown by release is logged, not
			// rethrown.
			if (sWakeLock != null && sWakeLock.isHeld()) {

				log.d("Release Wakelock");
				try {
					sWakeLock.release();
				} catch (Throwable t) {
					log.d(t);
				}
			} else {
				log.e("Wakelock reference is null");
			}
		}
	}

	/**
	 * Handle registration.
	 * 
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	private void handleRegistration(Context context, Intent intent) {
		// One intent may carry several of these extras; each is checked on its own below.
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregisteredId = intent.getStringExtra("unregistered");

		try {
			if (error != null) {
				// Any error resets isRegistering so register() can try again.
				// SERVICE_NOT_AVAILABLE goes to onRegisterError; any other error goes through
				// handleError to onUnRecoverableError.
				isRegistering.set(false);
				if (error.equals("SERVICE_NOT_AVAILABLE")) {
					if (Galnofen.isReady() && Galnofen.getInstance() != null) {
						GooglepushPlugin googlepushPlugin = (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
						googlepushPlugin.onRegisterError(error);
					}
				} else {
					handleError(context, intent);
				}
			}

			if (registrationId != null) {
				isRegistering.set(false);
				log.d("Saving Registration Id");
				// When Galnofen is not ready, the new registration ID is not passed on anywhere.
				if (Galnofen.isReady() && Galnofen.getInstance() != null) {
					GooglepushPlugin googlepushPlugin = (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
					googlepushPlugin.onRegister(registrationId);
				}
			}
			// Unregistration does not touch isRegistering.
			if (unregisteredId != null) {
				log.d("Removing Registration Id");
				if (Galnofen.isReady() && Galnofen.getInstance() != null) {
					GooglepushPlugin googlepushPlugin = (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
					googlepushPlugin.onUnregister(unregisteredId);
				}
			}
		} catch (GalnofenException e) {
			log.e(e);
		}
	}

	/**
	 * Handle error.
	 * 
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 * @throws GalnofenException
	 */
	protected void handleError(Context context, Intent intent) throws GalnofenException {
		String error = intent.getStringExtra("error");
		if (Galnofen.isReady() && Galnofen.getInstance() != null) {
			GooglepushPlugin googlepushPlugin = (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
			googlepushPlugin.onUnRecoverableError(error);
		}
	}

	/**
	 * Handle message.
	 * 
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	protected void handleMessage(Context context, Intent intent) {
		// The intent extras are converted to JSON before handling; the log line comes after
		// handling finishes.
		JSONObject pmiObj = JsonHelper.fromBundle(intent.getExtras());
		handlePmiMessage(context, pmiObj, intent);
		log.d("Gcm got Message %s", pmiObj);
	}

	/**
	 * Handle pmi message.
	 * 
	 * @param context
	 *            the context
	 * @param pmiObj
	 *            the pmi obj
	 */
	protected void handlePmiMessage(Context context, JSONObject pmiObj, Intent pushIntent) {

		// A push without the galnofen.notification path yields an empty object, so n is non-null
		// with length 0 and no notification is shown; link is null when absent.
		JSONObject n = JsonHelper.traverse(pmiObj, "galnofen", "notification").asJSONObject(new JSONObject());
		String link = JsonHelper.traverse(n, "link").asString(null);

		// notify turns false only when Galnofen is ready, the plugin exists, the process is in the
		// foreground and n is non-empty. In that case the plugin handles the message in-app. A
		// background app, a missing plugin or a GalnofenException leads to a system notification.
		boolean notify = true;
		if (Galnofen.isReady()) {
			try {
				GooglepushPlugin googlepushPlugin = (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
				if (googlepushPlugin != null) {
					if (ProcessUtil.isCurrentProcessInForeground(context)) {

						if (n != null && n.length() != 0) {
							googlepushPlugin.handlePmi(pmiObj);
							notify = false;
						}

					}
				}

			} catch (GalnofenException e) {
				log.e(e);
			}
		}

		if (n != null && n.length() > 0 && notify) {
			int smallIconId = 0;

			// The metadata value names a drawable; getIdentifier returns 0 when it is not found,
			// and 0 falls back to the application icon below.
			Bundle metaData = ApplicationMetadataHelper.getMetadata(context);
			if (metaData.containsKey("galnofen.android.cppwrapper.notification.icon")) {
				String notificationIcon = metaData.getString("galnofen.android.cppwrapper.notification.icon");
				try {
					smallIconId = this.getApplication().getResources().getIdentifier(notificationIcon, "drawable", this.getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (smallIconId == 0) {
				smallIconId = this.getApplication().getApplicationInfo().icon;
			}

			if (n != null) {
				try {
					Intent intent;
					// A missing link or one starting with "galnofen+pmi" reopens this app's launch
					// activity with CLEAR_TOP; any other link opens in a VIEW activity without
					// history.
					if (link == null || link.startsWith("galnofen+pmi")) {
						intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setData(Uri.parse(link));
					}

					// The UUID lets the activity started from the notification find the original
					// push intent in pendingPushIntents.
					String uuid = UUIDGenerator.generateSecureUUID();
					intent.putExtra("galnofen+push", uuid);
					pendingPushIntents.put(uuid, pushIntent);

					int sdkVersion = android.os.Build.VERSION.SDK_INT;

					NotificationManager mnotificationManager = null;
					Notification notification = null;
					boolean repeatSetting = true;

					mnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notification = null;
					PendingIntent pendingIntent;
					// Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same
					// PendingIntent identity, so a later push replaces the extras (including the
					// UUID) of the earlier one.
					pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// SDK above FROYO (8) and below HONEYCOMB (11) uses SimpleNotification; 11 to
					// 15 uses RichNotification; everything else, including 8 and below and 16 up,
					// uses StyledGroupedNotification. Example: SDK 10 gives Simple, 14 gives Rich,
					// 21 gives Styled.
					if (sdkVersion > android.os.Build.VERSION_CODES.FROYO && sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
						SimpleNotification simpleNotification = new SimpleNotification(n, pendingIntent, smallIconId);
						simpleNotification.show(this.getApplicationContext());
						repeatSetting = false;

					} else if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && sdkVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						RichNotification richNotification = new RichNotification(n, pendingIntent, smallIconId);
						richNotification.show(this.getApplicationContext());
						repeatSetting = false;
					} else {
						StyledGroupedNotification styledGroupedNotification = new StyledGroupedNotification(n, pendingIntent, smallIconId);
						styledGroupedNotification.show(this.getApplicationContext());
						repeatSetting = false;
					}

					if (repeatSetting && mnotificationManager != null) {
						mnotificationManager.notify(0, notification);
					}
				} catch (Throwable t) {
					log.e("error creating notification", t);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		log.d("Received intent = %s", intent);
		try {
			Context ctx = getApplicationContext();

			// An intent with no action throws here; the Throwable catch logs it, and the lock is
			// still released. Unknown actions do nothing.
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(ctx, intent);
			} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(ctx, intent);
			} else if (intent.getAction().equals(GalnofenPushNotificationBroadcastReceiver.GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION)) {
				log.d("GalnofenPushNotiticationService: clearAllStackedMessage");
				// Sent by the receiver when a notification is deleted, so the stacked messages
				// start over.
				removeAllStackedMessage();
			}
		} catch (Throwable t) {
			log.e("gcm failed", t);
		} finally {
			// One release per handled intent, matching the acquire in startService.
			releaseWakelock();
		}

	}
}
