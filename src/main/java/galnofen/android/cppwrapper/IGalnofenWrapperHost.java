package galnofen.android.cppwrapper;

import com.google.android.gms.plus.PlusOneButton;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

/** The activity GalnofenCallbacks hands views to: banners, takeovers, the +1 button. */
public interface IGalnofenWrapperHost {
	void onBannerAdLoad(BannerAdEvent event, BannerAdResponse response);

	/**
	 * Called with the banner size and the ad response for the host to place.
	 */
	void onFBBannerAdLoad(BannerSize bannerSize, BannerAdResponse response);

	/** true when the host shows the takeover itself; false lets the plugin show its own view */
	boolean onTakeoverLoad(TakeoverEvent event, TakeoverResponse response);

	/**
	 * The button arrives unattached, with its click listener already set.
	 */
	void onGooglePlusOneButtonLoad(PlusOneButton plusOneButton);
}
