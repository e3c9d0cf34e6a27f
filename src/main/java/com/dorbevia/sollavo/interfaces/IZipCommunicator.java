/*
 * Callbacks for a zip job in either direction; isExtract tells extraction from compression, each
 * event repeats the source and destination paths, and finish carries a message.
 */
package com.dorbevia.sollavo.interfaces;

public interface IZipCommunicator {
	void onZipStart(String sourcePath, String destinationPath, boolean isExtract);
	void onZipProgress(String sourcePath, String destinationPath, boolean isExtract, long current, long total);
	void onZipFinish(String sourcePath, String destinationPath, boolean isExtract, String message);
}
