package com.dorbevia.sollavo.interfaces;

/**
 * Download listener: per-file start and finish, overall progress, completion, file count.
 */
public interface IDownloaderCommunicator {
	void onFileStart(String path, String url, String fileName);
	void onProgress(int current, int total);
	void onFileFinish(String path, String url, String fileName);
	void onSuccess(String urlToDownload, String pathToExtract, String zipName, String currentUrlFromList);
	void onGetFileCount(int count);
}
