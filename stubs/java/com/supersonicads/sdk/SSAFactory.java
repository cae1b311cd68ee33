/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the publisher factory. As in the
 * SDK, there is one publisher per process; the test instance is that same publisher. */
package com.supersonicads.sdk;

import android.content.Context;

public class SSAFactory {

	private static SSAPublisher publisher;

	public static synchronized SSAPublisher getPublisherInstance(Context context) {
		if (publisher == null) {
			publisher = new SSAPublisher();
		}
		return publisher;
	}

	public static SSAPublisher getPublisherTestInstance(Context context) {
		return getPublisherInstance(context);
	}
}
