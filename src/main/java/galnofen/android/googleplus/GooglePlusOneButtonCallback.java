/*
 * Hands the game the +1 button once it is made, and on a click, an intent that views its url.
 */
package galnofen.android.googleplus;

import android.content.Intent;

import com.google.android.gms.plus.PlusOneButton;

import galnofen.android.core.callback.GalnofenCallback;

public interface GooglePlusOneButtonCallback extends GalnofenCallback {
	void onGooglePlusOneButtonClick(Intent intent);

	void onGooglePlusOneButtonLoad(PlusOneButton plusOneButton);
}
