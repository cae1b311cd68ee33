package com.velvovan.DCPortableGameClient.utility;

/**
 * The activity that shows and dismisses the LoadingDialogFragment.
 */
public interface LoadingDialogFragmentHost {
	void showLoadingDialog(LoadingDialogFragment dialog);

	/**
	 * Takes no argument: the host dismisses whatever loading dialog it is showing.
	 */
	void dismissLoadingDialog();
}
