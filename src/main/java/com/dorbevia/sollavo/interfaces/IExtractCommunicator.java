/*
 * Callbacks for extracting a zip to a destination: start, current/total progress, and finish.
 */
package com.dorbevia.sollavo.interfaces;

public interface IExtractCommunicator {
	void onExtractStart(String zipPath, String destinationPath);
	void onExtractProgress(long current, long total);
	void onExtractFinish(String zippath, String destinationPath);
}
