/*
 * Shows the alert and loading dialog fragments on the game activity and checks their texts, cancel
 * setting and dismissal, the native call that reports which alert button was pressed, and that
 * every show or dismiss request is skipped once a fragment's host reference is empty. Showing is
 * posted to the main looper, so each test runs GameRule.idle() before reading ShadowDialog.
 */
package com.velvovan.DCPortableGameClient.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.velvovan.DCPortableGameClient.GameRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
	@Rule
	public GameRule game = new GameRule();

	@Test
	public void alertShowsItsTextsAndReportsThePressedButtonToNative() {
		// The 5 is passed back to native code with the pressed button, as the awaited line below
		// shows.
		AlertDialogFragment.showDialog(5, "Gift", "Open it now?", "Open", "Later");
		GameRule.idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Gift", shadowOf(alert).getTitle().toString());
		assertEquals("Open it now?", shadowOf(alert).getMessage().toString());
		assertEquals("Open", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// Taken before the click so awaitNative only matches native calls made after it.
		long mark = GameRule.nativeMark();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Pressing the negative button is reported as 2, with the dialog's ID 5 first.
		GameRule.awaitNative(mark, "native AlertDialogFragment.didDismissAlertDialog(5, 2)");
		assertFalse(alert.isShowing());
	}

	@Test
	public void loadingDialogShowsUntilDismissed() {
		LoadingDialogFragment.showDialog("Loading...", false);
		GameRule.idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		// The false passed to showDialog left the progress dialog non-cancelable.
		assertFalse(shadowOf(loading).isCancelable());

		LoadingDialogFragment.dismissDialog();
		GameRule.idle();
		assertFalse(loading.isShowing());
	}

	@Test
	public void dialogsRequestedAfterTheHostIsCollectedAreSkipped() {
		AlertDialogFragment.setHost(null); // an empty weak reference, as after the host is collected
		LoadingDialogFragment.setHost(null);
		// The one-, two- and three-button forms are each covered, so each checks the host before
		// showing.
		AlertDialogFragment.showDialog(5, "Gift", "Open it now?", "Open");
		AlertDialogFragment.showDialog(5, "Gift", "Open it now?", "Open", "Later");
		AlertDialogFragment.showDialog(5, "Gift", "Open it now?", "Open", "Later", "Ask");
		LoadingDialogFragment.showDialog("Loading...", false);
		LoadingDialogFragment.dismissDialog();
		GameRule.idle();
		// A null latest dialog means no dialog was created during the test at all.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
