package galnofen.android.bannerad;

import org.json.JSONObject;

/** One banner request: the caller's cargo and the size the game picks for it. */
public class BannerAdEvent {
	private final JSONObject cargo;
	/**
	 * Stays null until the game sets it, so the size can be chosen after the event is created.
	 */
	private BannerSize bannerSize;

	public BannerAdEvent(JSONObject cargo) {
		this.cargo = cargo;
	}

	public JSONObject getCargo() {
		return cargo;
	}

	public BannerSize getBannerSize() {
		return bannerSize;
	}

	public void setBannerSize(BannerSize bannerSize) {
		this.bannerSize = bannerSize;
	}
}
