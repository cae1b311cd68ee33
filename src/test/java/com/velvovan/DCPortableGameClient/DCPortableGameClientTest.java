package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import galnofen.android.Galnofen;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCPortableGameClientTest {
	@Rule
	public GameRule game = new GameRule();

	private View view(String name) {
		return game.activity.findViewById(game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName()));
	}

	@Test
	public void startsResumedWithTheGameViewsAndTheSdkAuthorised() {
		assertEquals(App.class, RuntimeEnvironment.getApplication().getClass());
		assertTrue(view("main_layout") instanceof RelativeLayout);
		assertTrue(view("game_gl_surfaceview") instanceof Cocos2dxGLSurfaceView);
		assertTrue(view("textField") instanceof Cocos2dxEditText);
		assertTrue(Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
		assertTrue(OpenUDID_manager.isInitialized());
		assertSame(game.activity, Galnofen.getInstance().getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());

		game.controller.pause().resume().pause().stop().destroy();
		assertNull(Galnofen.getInstance().getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
	}
}
