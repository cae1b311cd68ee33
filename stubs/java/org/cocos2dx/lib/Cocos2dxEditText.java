/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxEditText: the text field the
 * engine's keyboard input goes through.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
	public Cocos2dxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
