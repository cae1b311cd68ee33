/*
 * Shows and hides an indeterminate progress dialog through a host registered with setHost and held
 * weakly. showDialog and dismissDialog do nothing when that host is unset or has been collected.
 * The message travels in the arguments bundle and is read back when the dialog is built.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

public class LoadingDialogFragment extends DialogFragment{
	private static final String MSG_KEY = "MSG_KEY";
	
	private static WeakReference<LoadingDialogFragmentHost> sContext = null;
	
	public static void setHost(LoadingDialogFragmentHost host ){
		sContext = new WeakReference<LoadingDialogFragmentHost>(host);
	}
	
	public static void showDialog(String message, boolean isCancelable){
		if (sContext != null && sContext.get() != null)
			sContext.get().showLoadingDialog(newInstance(message, isCancelable));
	}
	public static void dismissDialog(){
		if(sContext != null && sContext.get() != null)
			sContext.get().dismissLoadingDialog();
	}
	
	static LoadingDialogFragment newInstance(String message, boolean isCancelable) {
		LoadingDialogFragment newInstance = new LoadingDialogFragment();
		Bundle args = new Bundle();
		args.putString(MSG_KEY, message);
        newInstance.setArguments(args);
        // Cancelability is set on the fragment rather than on the ProgressDialog, because
        // DialogFragment applies its own cancelable flag to the dialog it shows.
        newInstance.setCancelable(isCancelable);
        return newInstance;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String message = getArguments().getString(MSG_KEY);

		ProgressDialog result = new ProgressDialog(getActivity());
		result.setIndeterminate(true);
		result.setMessage(message);
		
		return result;
	}
}
