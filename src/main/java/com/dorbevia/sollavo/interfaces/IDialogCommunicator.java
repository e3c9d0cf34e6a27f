/*
 * Callbacks telling a listener whether a dialog, identified by its tag, was confirmed or
 * cancelled.
 */
package com.dorbevia.sollavo.interfaces;

public interface IDialogCommunicator {
	void onDialogResultCancel(String tag);
	void onDialogResultOk(String tag);
}
