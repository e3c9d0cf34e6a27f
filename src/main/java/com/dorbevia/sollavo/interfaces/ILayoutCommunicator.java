/*
 * Single callback signalling that a layout has become ready for use.
 */
package com.dorbevia.sollavo.interfaces;

public interface ILayoutCommunicator {
	void onLayoutReady();
}
