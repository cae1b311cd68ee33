/*
 * The screen edge a banner ad is anchored to.
 */
package com.velvovan.DCPortableGameClient;

public enum BANNER_POSITION {
	TOP,
	BOTTOM
}
