package galnofen.android.core.api;

import galnofen.android.GalnofenException;

import java.util.ArrayList;
import java.util.List;

/**
 * One API call: the request sent, the reply (null until it arrives) and the errors met on the way.
 * A reply the server sends unasked has an Api without request.
 */
public class Api {
	private final Part request;
	/**
	 * Null until ApiManager sets it, from the server's reply or from a TRANSPORT_ERROR reply it
	 * makes itself.
	 */
	private Part response;
	private final List<GalnofenException> exceptions = new ArrayList<GalnofenException>();

	/**
	 * Only ApiManager makes calls; with a null request, getApiRequest still returns a Part, whose
	 * payload is null.
	 */
	Api(ApiPayload request) {
		this.request = new Part(request);
	}

	public Part getApiRequest() {
		return request;
	}

	public Part getApiResponse() {
		return response;
	}

	void setApiResponse(ApiPayload response) {
		this.response = new Part(response);
	}

	/**
	 * The live list; ApiManager adds to it while dispatching.
	 */
	public List<GalnofenException> getExceptions() {
		return exceptions;
	}

	public static class Part {
		private final ApiPayload payload;

		Part(ApiPayload payload) {
			this.payload = payload;
		}

		public ApiPayload getApiPayload() {
			return payload;
		}
	}
}
