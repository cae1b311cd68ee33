// Stand-in for the InMobi 4.x SDK's IMErrorCode.
package com.inmobi.monetization;

public enum IMErrorCode {
	INTERNAL_ERROR,
	INVALID_REQUEST,
	NETWORK_ERROR,
	NO_FILL
}
