/*
 * Downloads a single URL through the base Downloader and passes the results to the communicator
 * given at construction.
 */
package com.dorbevia.sollavo.net;

import android.content.Context;

import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;

public class DownloaderJson extends Downloader implements
		IDownloaderCommunicator {

	public DownloaderJson(String url, IDownloaderCommunicator communicator,
			Context context) {
		super(communicator, context);
		// setCommunicator(this) is not called, so base callbacks go straight to that communicator.
		// No file name or output path is set here.
		super.setUrl(url);
	}

	@Override
	public void onSuccess(String filePath, String url, String language,
			String error) {
		// build the error message (not logged)
		if (error != null && error.length() > 0) {
			String errorMsg = String.format(
					"Download error from url '%s'\r\nError: '%s'", url,
					error);
		}
		// Forwards all four arguments unchanged, whatever the error.
		_communicator.onSuccess(filePath, url, language, error);
	}

	@Override
	public void onProgress(int downloadedSize, int totalSize) {
	}

	@Override
	public void onGetFileCount(int count) {

	}

	@Override
	public void onFileFinish(String filePath, String url, String language) {

	}

	@Override
	public void onFileStart(String filePath, String url, String language) {

	}

}
