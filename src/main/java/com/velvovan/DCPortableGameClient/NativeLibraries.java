package com.velvovan.DCPortableGameClient;

/**
 * The native libraries the activity loads, in order: the game engine libmain needs libjansson.
 */
public class NativeLibraries {
	/**
	 * jansson must load first, because libmain needs it.
	 */
	public static final String[] LIBRARIES = { "jansson", "main" };
}
