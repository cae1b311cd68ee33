package galnofen.android.bannerad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import galnofen.android.Galnofen;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

import org.json.JSONObject;

/**
 * The SDK's banner ads. For a placement, BannerAdCallback first picks the size (onBannerAdInit,
 * 320x50 unless it picks another); the server answers the placement's content ("bannerAd"), and
 * the banner, a plain view of that size with the ad's text, reaches onBannerAdLoad. No fill, or
 * no answer, reaches onBannerAdFail.
 */
public class BannerAds {

	public static void load(String placement, JSONObject cargo) {
		if (!Galnofen.isReady()) {
			return;
		}
		BannerAdEvent event = new BannerAdEvent(cargo);
		event.setBannerSize(BannerSize.Size320x50);
		// The callback may change the size set just before; with no BannerAdCallback registered
		// the call does nothing and 320x50 stays.
		callback().onBannerAdInit(event);
		GalnofenServices services = Galnofen.getInstance().getGalnofenServices();
		// Registered before execute, which refuses a method with no handler; registering again on
		// each load replaces the earlier handler for "bannerAd".
		services.getApiHandlerRegistry().registerApiHandler(new BannerAdApiHandler());
		try {
			// The size goes by enum name, e.g. "Size320x50", and comes back through valueOf when
			// the reply is handled.
			services.getApiManager().execute("bannerAd", new JSONObject().put("placement", placement)
					.put("size", event.getBannerSize().name()).put("cargo", cargo));
		} catch (Exception e) {
			// A failure to build or queue the call reaches onBannerAdFail at once, on the caller's
			// thread rather than the services Handler.
			callback().onBannerAdFail(event, new BannerAdException(e.getMessage()));
		}
	}

	private static BannerAdCallback callback() {
		return Galnofen.getInstance().getGalnofenServices().getCallbackCenter().getCallback(BannerAdCallback.class);
	}

	/** A plain banner: a dark blue rectangle of the size (in dp) with the text in white. */
	private static TextView bannerView(BannerSize size, String text) {
		Context context = Galnofen.getInstance().getGalnofenContext().getContext();
		// "Size728x90" gives ["728", "90"]; at density 2.0 the view is 1456x180 px, with fractions
		// truncated by the cast.
		String[] dp = size.name().substring("Size".length()).split("x");
		float density = context.getResources().getDisplayMetrics().density;
		TextView view = new TextView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams((int) (Integer.parseInt(dp[0]) * density),
				(int) (Integer.parseInt(dp[1]) * density)));
		view.setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		return view;
	}

	/** The reply to bannerAd: {"text"}, or the error NO_FILL. */
	private static class BannerAdApiHandler extends BaseApiHandler {
		@Override
		public String getApiMethod() {
			return "bannerAd";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			BannerAdEvent event = event(api);
			BannerAdResponse response = new BannerAdResponse();
			response.setBannerAdView(bannerView(event.getBannerSize(), apiPayload.getApiParams().getParams().optString("text")));
			callback().onBannerAdLoad(event, response);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// dispatch adds an exception before handleFailure when the list is empty, so get(0) is
			// there.
			callback().onBannerAdFail(event(api), new BannerAdException(api.getExceptions().get(0).getMessage()));
		}

		/** The request's event again: its cargo and the size picked for it. */
		private static BannerAdEvent event(Api api) {
			JSONObject params = api.getApiRequest().getApiPayload().getApiParams().getParams();
			// A new event built from the sent params, so the callback sees the same cargo and
			// size, not the same object.
			BannerAdEvent event = new BannerAdEvent(params.optJSONObject("cargo"));
			event.setBannerSize(BannerSize.valueOf(params.optString("size")));
			return event;
		}
	}
}
