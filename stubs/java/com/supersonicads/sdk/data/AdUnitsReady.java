/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the rewarded-video units ready
 * at init, as a number in a string. */
package com.supersonicads.sdk.data;

public class AdUnitsReady {
	private final String numOfAdUnits;

	public AdUnitsReady(String numOfAdUnits) {
		this.numOfAdUnits = numOfAdUnits;
	}

	public String getNumOfAdUnits() {
		return numOfAdUnits;
	}
}
