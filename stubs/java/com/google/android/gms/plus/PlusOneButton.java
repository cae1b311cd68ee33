// Stand-in for Google+ PlusOneButton: a plain View the GooglePlus stand-in creates and the activity places.
package com.google.android.gms.plus;

import android.content.Context;
import android.view.View;

public class PlusOneButton extends View {
	public PlusOneButton(Context context) {
		super(context);
	}
}
