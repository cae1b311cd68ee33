package galnofen.android.googleplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;

public class GooglePlus {

	/**
	 * Makes a +1 button for the url on the current activity (else the application) and hands it to
	 * GooglePlusOneButtonCallback; a click hands on an intent that views the url. Nothing happens
	 * before Galnofen is booted.
	 */
	public static void loadPlusOneButton(final String url) {
		if (!Galnofen.isReady()) {
			return;
		}
		Galnofen galnofen = Galnofen.getInstance();
		final CallbackCenter callbacks = galnofen.getGalnofenServices().getCallbackCenter();
		Context context = galnofen.getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
		PlusOneButton button = new PlusOneButton(context != null ? context : galnofen.getGalnofenContext().getContext());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.getCallback(GooglePlusOneButtonCallback.class)
						.onGooglePlusOneButtonClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		callbacks.getCallback(GooglePlusOneButtonCallback.class).onGooglePlusOneButtonLoad(button);
	}
}
