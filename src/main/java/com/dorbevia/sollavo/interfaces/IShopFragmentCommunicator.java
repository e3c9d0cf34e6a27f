package com.dorbevia.sollavo.interfaces;

/**
 * Shop filtering callbacks; the topic include and exclude filters arrive as separate arrays.
 */
public interface IShopFragmentCommunicator {
	void setCurrentDestinationId(int destinationId, String destinationName);
	void loadShopsByTopic(int topicId, String[] topicIncludeFilter, String[] topicExcludeFilter, int categorieId);
}
