/* Stand-in for cocos2d-android's org.cocos2d.utils.Base64, a library not served: decoding hands on
 * to the platform's android.util.Base64. */
package org.cocos2d.utils;

public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
