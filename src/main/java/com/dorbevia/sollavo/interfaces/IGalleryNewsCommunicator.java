/*
 * Two-way contract for a news gallery: the view reports selection and touch down/up events, and
 * pulls each position's image path, bitmap and HomeImageNewsItem data from the implementer.
 */
package com.dorbevia.sollavo.interfaces;

import android.graphics.Bitmap;

import com.dorbevia.sollavo.model.HomeImageNewsItem;

public interface IGalleryNewsCommunicator {
	void onItemSelected(int position);
	void onTouchDown();
	void onTouchUp();
	
	String getImagePathForItemAtPosition(int position);
	Bitmap getImageForItemAtPosition(int position);
	HomeImageNewsItem getDataForItemAtPosition(int position);
}
