package com.bellemex.internal.mraid;

import android.content.DialogInterface;

/**
 * Lets the MRAID controller take over a modal view's closing: the close buttons and the back key
 * only report onDismissButtonClicked, and dismiss() is reported before and after it happens.
 */
public interface OnCustomDismissListener {

	public void onDismissing(DialogInterface dialog);

	public void onDismiss(DialogInterface dialog);

	/**
	 * The listener decides whether to dismiss; the button or back key alone does not.
	 */
	public void onDismissButtonClicked();

}
