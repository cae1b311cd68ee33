package com.velvovan.DCPortableGameClient.utility;

/**
 * The activity that shows AlertDialogFragments.
 */
public interface AlertDialogFragmentHost {
	/**
	 * Shows the given dialog in the host activity.
	 */
	void showAlertDialog(AlertDialogFragment dialog);
}
