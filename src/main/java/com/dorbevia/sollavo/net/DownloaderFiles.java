/*
 * Downloads a list of URLs one at a time through the base Downloader and copies each finished file
 * into a final folder. The object registers itself as the base communicator, so each finished
 * transfer reaches onSuccess, which copies the file, drops the list head and starts the next
 * download. Errors accumulate and reach the outside communicator in one final onSuccess once the
 * list is empty. start() begins the chain.
 */
package com.dorbevia.sollavo.net;

import android.content.Context;
import android.util.Log;

import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;

import java.io.File;
import java.util.ArrayList;

public class DownloaderFiles extends Downloader implements IDownloaderCommunicator {

	private static final String _TAG = "DownloaderFiles";
	private IDownloaderCommunicator _caller;
	private String FOLDER_TEMP = "";
	private String FOLDER_FINAL = "";
	private String LANGUAGE = "";

	private boolean _fromExternal;

	/**
	 * The caller's own list, not a copy: each finished download removes index 0, so the head is
	 * always the file in progress.
	 */
	private ArrayList<String> _items;
	// The errors of every file so far, reported when the last one is done.
	private String _errors = "";

	public DownloaderFiles(ArrayList<String> items,
			IDownloaderCommunicator communicator, Context context,
			String tempFolder, String finalFolder, String language) {
		super(communicator, context);
		// Base callbacks now come to this object, while _caller keeps the original communicator
		// for forwarding.
		super.setCommunicator(this);
		_items = items;
		_fromExternal = false;

		_caller = communicator;
		FOLDER_FINAL = finalFolder;
		FOLDER_TEMP = tempFolder;
		LANGUAGE = language;

		_caller.onGetFileCount(_items.size());
	}

	/**
	 * @return the fromExternal
	 */
	public boolean isFromExternal() {
		return _fromExternal;
	}

	/**
	 * @param fromExternal
	 *            the fromExternal to set
	 */
	public void setFromExternal(boolean fromExternal) {
		_fromExternal = fromExternal;
	}

	@Override
	public void onSuccess(String filePath, String url, String language,
			String error) {
		_caller.onFileFinish(filePath, url, language);

		if (_items != null && _items.size() > 0) {

			// Example: with FOLDER_FINAL "files" and language "fr", a file downloaded without
			// error is copied into the private directory "files.fr"; a failed download is not
			// copied and only its message is kept.
			String destDir = FOLDER_FINAL;

			if (!language.isEmpty()) {
				destDir += "." + language;
			}

			if ((error == null || error.length() == 0)) {
				// Copie le fichier dans le dossier final de la langue
				if (!copyFile(filePath, destDir)) {
					error = String.format(
							"Copy error from '%s' to '%s'", filePath,
							FOLDER_FINAL);
					Log.e(_TAG, error);
				}
			}
			if (error != null) {
				// Messages are joined with no separator, so two failures give one run-on string.
				_errors += error;
			}

			// Removing the head before the next call is what makes isNextDownloadAvailable pick
			// the following URL.
			_items.remove(0);
		}

		// The final report carries the errors of every file.
		if (!isNextDownloadAvailable()) {
			onFinished(_errors);
		}
	}

	@Override
	public void onProgress(int downloadedSize, int totalSize) {
		_caller.onProgress(downloadedSize, totalSize);
	}

	@Override
	public void onGetFileCount(int count) {
		_caller.onGetFileCount(count);
	}

	@Override
	public void onFileFinish(String filePath, String url, String language) {
		_caller.onFileFinish(filePath, url, language);
	}

	@Override
	public void onFileStart(String filePath, String url, String language) {
		_caller.onFileStart(filePath, url, language);
	}

	/**
	 * Commence le téléchargement des fichiers
	 */
	public void start() {
		// Vide le répertoire temporaire (avant de télécharger les fichiers) :
		File dir = _context.getDir(FOLDER_TEMP, Context.MODE_PRIVATE);
		if (dir != null && dir.exists()) {
			if (dir.list() != null) {
				FileHelper.deleteDirectory(dir.getAbsolutePath());
			}
		}

		if (!isNextDownloadAvailable()) {
			onFinished("");
		}
	}

	/**
	 * Lorsque le téléchargement est terminé
	 * 
	 * @param error
	 *            - Message d'erreur si besoin
	 */
	private void onFinished(String error) {
		_caller.onSuccess(FOLDER_FINAL, "", LANGUAGE, error);
	}

	/**
	 * This runs from onSuccess on the worker thread after the base has cleared its busy flag, so
	 * the new download is accepted.
	 */
	private boolean isNextDownloadAvailable() {
		if (_items != null && _items.size() > 0) {
			String item = _items.get(0);
			String filename = FileHelper.getFilenameFromUrl(item);
			
			super.setFilename(filename);
			super.setUrl(item);
			super.setOutputPath(FOLDER_TEMP, LANGUAGE);
			super.download();
			return true;
		}
		return false;
	}

	private boolean copyFile(String filepath, String folderPath) {
		boolean success = false;
		try {
			// Récupère le répertoire de destination
			File dirDestination = null;
			// External paths are used as given and must already exist. Internal ones go through
			// getDir, which creates the directory if needed.
			if (_fromExternal) {
				dirDestination = new File(folderPath);
			} else {
				dirDestination = _context.getDir(folderPath,
						Context.MODE_PRIVATE);
			}

			if (dirDestination != null && dirDestination.exists()) {
				File fileSource = new File(filepath);
				File fileDestination = new File(dirDestination,
						fileSource.getName());
				FileHelper.copyFile(fileSource, fileDestination);
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();

			Log.e(_TAG, "Copy error:");
			Log.e(_TAG, e.getMessage());
		}

		return success;
	}
}
