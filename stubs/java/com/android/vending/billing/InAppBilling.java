/*
 * Stand-in for Google Play In-app Billing (the store's purchase service; billing). It answers
 * unpaid: a purchase is declined and nothing is owned, so restores and subscription checks find
 * nothing. Only a test's own call setting answerPaid makes purchases go through and be owned.
 */
package com.android.vending.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InAppBilling {
	/** false: every purchase is declined. Set only by a test. */
	public static volatile boolean answerPaid;

	private static final Set<String> owned = new LinkedHashSet<String>();

	/** Buys the item for the user of the activity; true when paid (the item is then owned). */
	public static synchronized boolean purchase(Activity activity, String sku) {
		if (answerPaid) {
			owned.add(sku);
		}
		return answerPaid;
	}

	/** The items the user owns. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<String>(owned);
	}
}
