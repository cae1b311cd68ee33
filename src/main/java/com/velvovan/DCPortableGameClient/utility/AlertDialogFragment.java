/*
 * Shows modal alert dialogs when static calls ask for them, and reports to native code which
 * button closed each one. A host registered with setHost receives each new fragment from
 * showDialog. The fragment carries its title, message, button labels and alert id in its arguments
 * bundle. onCreateDialog builds a stock AlertDialog, or a custom Dialog when the app ships a
 * layout named popup. Every button press and every accepted back press ends in
 * didDismissAlertDialog with the alert id and one ALERT_CONFIRM code. Cancelability is one static
 * flag shared by all instances.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AlertDialogFragment extends DialogFragment{

	private static final String TITLE_KEY = "TITLE_KEY";
	private static final String MSG_KEY = "MSG_KEY";
	private static final String OK_KEY = "OK_KEY";
	private static final String CANCEL_KEY = "CANCEL_KEY";
	private static final String NEUTRAL_KEY = "NEUTRAL_KEY";
	private static final String ALERT_KEY = "ALERT_KEY";
	
	/**
	 * These codes are passed to didDismissAlertDialog: 0 for the positive button, 1 for neutral,
	 * and 2 for the negative button or an accepted back press.
	 */
	public static final int ALERT_CONFIRM_OK = 0;
	public static final int ALERT_CONFIRM_NEUTRAL = 1;
	public static final int ALERT_CONFIRM_CANCEL = 2;
	
	/**
	 * Held weakly so the static field does not keep the host alive; showDialog does nothing once
	 * the host has been collected.
	 */
	private static WeakReference<AlertDialogFragmentHost> sContext = null;
	
	/**
	 * The flag is copied into setCancelable when a dialog is built, and read again inside the
	 * back-key listeners on every key. A later setDialogCancelable call therefore changes back
	 * handling for dialogs already on screen.
	 */
	private static boolean ALLOW_CANCEL = true;
	
	/**
	 * Call this before showDialog, because while sContext is null every showDialog and dismiss
	 * path silently does nothing. A later call replaces the previous host.
	 */
	public static void setHost(AlertDialogFragmentHost host ){
		sContext = new WeakReference<AlertDialogFragmentHost>(host);
	}
	
	
	public static void setDialogCancelable(boolean f){
		ALLOW_CANCEL = f;
	}
	
	/**
	 * The overloads differ only in how many button labels they pass, so this one-label form yields
	 * a dialog with only the positive button.
	 */
	public static void showDialog(int alertID, String title, String message, String confirmText){
		if (sContext != null && sContext.get() != null)
			sContext.get().showAlertDialog(newInstance(alertID, title, message, confirmText));
	}
	
	public static void showDialog(int alertID, String title, String message, String confirmText,  String cancelText){
		if (sContext != null && sContext.get() != null)
			sContext.get().showAlertDialog(newInstance(alertID, title, message, confirmText, cancelText));
	}
	
	public static void showDialog(int alertID, String title, String message, String confirmText,  String cancelText,  String neutralText){
		if (sContext != null && sContext.get() != null)
			sContext.get().showAlertDialog(newInstance(alertID, title, message, confirmText, cancelText, neutralText));
	}
	
	/**
	 * Labels that are not passed are left out of the bundle, so getString returns null for them in
	 * onCreateDialog and the matching button is not shown. Example: newInstance(7, t, m, "Yes",
	 * "No") stores no NEUTRAL_KEY, which gives a two-button dialog whose No press reports (7,
	 * ALERT_CONFIRM_CANCEL).
	 */
	static AlertDialogFragment newInstance(int alertID, String title, String message, String confirmButtonText ) {
		AlertDialogFragment newInstance = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MSG_KEY, message);
		args.putString(OK_KEY, confirmButtonText);
		args.putInt(ALERT_KEY, alertID);
        newInstance.setArguments(args);
        
        return newInstance;
    }
	
	static AlertDialogFragment newInstance(int alertID, String title, String message, String confirmButtonText, String cancelButtonText ) {
		AlertDialogFragment newInstance = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MSG_KEY, message);
		args.putString(OK_KEY, confirmButtonText);
		args.putString(CANCEL_KEY, cancelButtonText);
		args.putInt(ALERT_KEY, alertID);
        newInstance.setArguments(args);
        
        return newInstance;
    }
	
	
	static AlertDialogFragment newInstance(int alertID, String title, String message, String confirmButtonText, String cancelButtonText, String neutralButtonText ) {
		AlertDialogFragment newInstance = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MSG_KEY, message);
		args.putString(OK_KEY, confirmButtonText);
		args.putString(CANCEL_KEY, cancelButtonText);
		args.putString(NEUTRAL_KEY, neutralButtonText);
		args.putInt(ALERT_KEY, alertID);
        newInstance.setArguments(args);
        
        return newInstance;
    }

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Values are read from the arguments bundle rather than from fields, so they survive when
		// the framework re-creates the fragment.
		final String title = getArguments().getString(TITLE_KEY);
		final String message = getArguments().getString(MSG_KEY);
		String confirmText = getArguments().getString(OK_KEY);
		String cancelText = getArguments().getString(CANCEL_KEY);
		String neutralText = getArguments().getString(NEUTRAL_KEY);
		final int alertID = getArguments().getInt(ALERT_KEY);
		
		
		// This listener serves only the stock dialog's buttons. AlertDialog dismisses itself after
		// a button click, so the listener just reports the choice.
		DialogInterface.OnClickListener l  = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case AlertDialog.BUTTON_POSITIVE:
					AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_OK);
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_CANCEL);
					break;
				case AlertDialog.BUTTON_NEUTRAL:	
					AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_NEUTRAL);
					break;
				}
			}
		};
		
		Dialog result = null;
		//load popup layout
		final int resid = getActivity().getResources().getIdentifier("popup", "layout", getActivity().getPackageName());
		// getIdentifier returns 0 when no layout named popup exists, and that selects the stock
		// AlertDialog path.
		if( resid == 0 ){
			AlertDialog.Builder b;
			// The Builder constructor that takes a theme needs API 14, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				b = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			} else {
				b = new AlertDialog.Builder(getActivity());
			}
			
			b.setTitle(title);
			b.setMessage(message);
			b.setPositiveButton(confirmText, l);
			b.setCancelable(ALLOW_CANCEL);
			
			DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only the ACTION_DOWN of back cancels and reports. The ACTION_UP, and every
					// back event while cancel is disallowed, are still consumed so the dialog's
					// own back handling never runs.
					boolean consumed = false;
					if (ALLOW_CANCEL && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {
						
						AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_CANCEL);
						dialog.dismiss();
						consumed = true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Swallow the remaining back key events
						consumed = true;
					}

					return consumed;
				}
			};
			b.setOnKeyListener(onKeyListener);
			
			if (cancelText != null){
				b.setNegativeButton(cancelText, l);
			}
			
			if( neutralText != null){
				b.setNeutralButton(neutralText, l);
			}
			
			result = b.create();
			// Outside touches are ignored, so each way of closing goes through a listener that
			// reports to native code.
			result.setCanceledOnTouchOutside( false );
			
		}else{
			// On the custom path the popup layout must contain views named title_text,
			// content_text, positive_btn, neutral_btn and negative_btn, because each is used
			// without a null check.
			final Dialog d = new Dialog(getActivity());
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView( resid );
			d.setCancelable( ALLOW_CANCEL );
			// A transparent window background replaces the default frame, so only the popup
			// layout's own drawing shows.
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d.setCanceledOnTouchOutside( false );
			DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;
					if ( ALLOW_CANCEL && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						
						AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_CANCEL);
						d.dismiss();
						consumed = true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Swallow the remaining back key events
						consumed = true;
					}

					return consumed;
				}
			};

			d.setOnKeyListener(onKeyListener);
			
			int titleid = getActivity().getResources().getIdentifier("title_text", "id", getActivity().getPackageName());
			int msgid = getActivity().getResources().getIdentifier("content_text", "id", getActivity().getPackageName());
			int positive_btn_id = getActivity().getResources().getIdentifier("positive_btn", "id", getActivity().getPackageName());
			int neutral_btn_id = getActivity().getResources().getIdentifier("neutral_btn", "id", getActivity().getPackageName());
			int negative_btn_id = getActivity().getResources().getIdentifier("negative_btn", "id", getActivity().getPackageName());
			
			TextView title_view = (TextView)d.findViewById(titleid);
			TextView msg_view = (TextView)d.findViewById(msgid);
			
			Button pos_btn = (Button)d.findViewById(positive_btn_id);
			Button neu_btn = (Button)d.findViewById(neutral_btn_id);
			Button neg_btn = (Button)d.findViewById(negative_btn_id);
			
			title_view.setText( title );
			msg_view.setText( message );
			pos_btn.setText( confirmText );
			
			// Plain View buttons do not dismiss the dialog themselves, so each click handler
			// reports first and then calls dismiss.
			pos_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_OK);
					d.dismiss();
				}
			});
			
			// An unused button is set to GONE so it takes no space in the layout.
			if( cancelText != null ){
				neg_btn.setText( cancelText );
				neg_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_CANCEL);
						d.dismiss();
					}
				});
			}else
				neg_btn.setVisibility( View.GONE );
			
			if( neutralText != null ){
				neu_btn.setText( neutralText );
				neu_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialogFragment.didDismissAlertDialog(alertID, AlertDialogFragment.ALERT_CONFIRM_NEUTRAL);
						d.dismiss();
					}
				});
			}else
				neu_btn.setVisibility( View.GONE );
			
			
			result = d;
		}
		
		return result;
	}
	
	
	/**
	 * Native entry point that receives the alert id given to showDialog and one of the
	 * ALERT_CONFIRM codes.
	 */
	private native static void didDismissAlertDialog(int alertId, int butttonType);
	

}
