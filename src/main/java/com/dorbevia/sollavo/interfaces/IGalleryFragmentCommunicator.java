/*
 * Single callback reporting a button press in a gallery, identified by an integer.
 */
package com.dorbevia.sollavo.interfaces;

public interface IGalleryFragmentCommunicator {
	public void onClickOnButton(int button);
}
