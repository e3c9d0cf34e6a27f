/*
 * Download callbacks: per-file start and finish with path, URL and language, overall file count
 * and progress counters, and a final result that carries an error string.
 */
package com.dorbevia.sollavo.interfaces;

public interface IDownloaderCommunicator {
	void onFileStart(String filePath, String url, String language);
	void onProgress(int current, int total);
	void onFileFinish(String filePath, String url, String language);
	void onSuccess(String filePath, String url, String language, String error);
	void onGetFileCount(int count);
}
