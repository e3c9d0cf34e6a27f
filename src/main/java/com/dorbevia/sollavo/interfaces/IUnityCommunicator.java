/*
 * Callbacks for a selected destination id and for a floor change named by an icon.
 */
package com.dorbevia.sollavo.interfaces;

public interface IUnityCommunicator {
	public void onDestinationSelected(int destinationId);
	void onChangeFloor(String iconName);
}
