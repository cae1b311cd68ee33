package com.velvovan.DCPortableGameClient;

/**
 * The kind of a pending Sina Weibo request; stored by name and read back with valueOf.
 */
public enum WEIBO_REQUESTYPE {
	/**
	 * Renaming a constant makes valueOf fail on names that are already stored.
	 */
	POST_STATUS_NONE,
	POST_STATUS_REQUEST,
	UPLOAD_IMAGE_REQUEST
}
