package galnofen.android.cppwrapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import galnofen.android.util.Logger;

/**
 * The Class GalnofenPushNotificationBroadcastReceiver for C++ Wrappers.
 */
public class GalnofenPushNotificationBroadcastReceiver extends BroadcastReceiver {

    /** The Constant GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION. */
    public static final String GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION = "GALNOFEN_PUSH_NOTIFICATION_DELETED";

    /** The m receiver set. */
    private static boolean mReceiverSet = false;

    /** The Constant log. */
    private static final Logger log = new Logger(BroadcastReceiver.class);

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("Galnofen", "Intent Received " + intent.toString());
        GalnofenPushNotificationServices.startService(context, intent);
        // Every intent, including the delete action, is passed to the service, which holds a wake
        // lock until it has handled it. The OK result is set for every action except the delete
        // one.
        if (!intent.getAction().equals(GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION)) {
            setResult(Activity.RESULT_OK, null /* No data */, null /* No extra */);
        }
    }
}
