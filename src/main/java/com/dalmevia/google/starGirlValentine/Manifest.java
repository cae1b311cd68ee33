/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.dalmevia.google.starGirlValentine;

public final class Manifest {

	/** Permission definitions */ 
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dalmevia.google.starGirlValentine.permission.C2D_MESSAGE";
	}
}
