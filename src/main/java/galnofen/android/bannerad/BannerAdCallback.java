/*
 * The game's listener for a banner request's init, loaded view, dismissal and failure, each given
 * the request's BannerAdEvent.
 */
package galnofen.android.bannerad;

import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.GalnofenCallback;

public interface BannerAdCallback extends GalnofenCallback {
	void onBannerAdInit(BannerAdEvent event);

	void onBannerAdLoad(BannerAdEvent event, BannerAdResponse response);

	void onBannerAdDismiss(BannerAdEvent event);

	void onBannerAdFail(BannerAdEvent event, BannerAdException exception);
}
