package com.dorbevia.sollavo.interfaces;

/**
 * Shop filtering callbacks; poiType and poiTypes arrive as separate arrays.
 */
public interface IShopFragmentCommunicator {
	void setCurrentDestinationId(int poiId, String poiType);
	void loadShopsByTopic(int floorId, String[] poiType, String[] poiTypes, int poiActivate);
}
