/*
 * Shows or hides the soft keyboard for a given view through the input method service, using one
 * shared instance that is created on first use.
 */
package com.dorbevia.sollavo.misc;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHandler {
	
	// Singleton Instance
	private static KeyboardHandler _instance = null;
	
	public static KeyboardHandler Instance() {
		if (_instance == null)
			_instance = new KeyboardHandler();
		return _instance;
	}
	
	// ----- Enum -----
	public enum KeyboardState {
		SHOW,
		HIDE
	}
	
	// ----- Methods -----
	public void toogleKeyboard(Context context, View view, KeyboardState state) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// If the service or the view is null, the call does nothing.
			if (imm != null && view != null) {
				switch (state) {
					case SHOW:
						// The view takes focus first so the keyboard that opens sends its input to
						// it.
						view.requestFocus();
						imm.showSoftInput(view, 0);
						break;
					case HIDE:
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, so callers get no signal.
			e.printStackTrace();
		}
	}
}
