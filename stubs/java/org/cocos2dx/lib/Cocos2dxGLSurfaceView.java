/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxGLSurfaceView (1.x shape): the GL
 * view the game draws in. Its renderer only clears the frame; the engine itself is libmain.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxEditText mTextField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// GLSurfaceView's onPause/onResume need the GL thread that setRenderer starts.
		setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}
		});
	}

	/**
	 * Only stores it; the real view also attaches its input listeners.
	 */
	public void setTextField(Cocos2dxEditText textField) {
		mTextField = textField;
	}
}
