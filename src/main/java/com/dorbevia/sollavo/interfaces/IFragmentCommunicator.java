/*
 * Operations a fragment calls on its host: tracking the selected position, opening details,
 * loading a primary fragment by name, and menu and back-button state.
 */
package com.dorbevia.sollavo.interfaces;

public interface IFragmentCommunicator {
	void onFragmentLoaded();
	void setSelectedIndex(int position);
	int getSelectedIndex();
	void showDetails(int position);
	boolean onBackButtonPressed();
	void toogleMenu();
	void loadPrimaryFragment(String fragmentName);
	boolean isOpen();
}
