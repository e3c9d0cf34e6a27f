/*
 * Downloads the home images one at a time, copies each into a per-language final folder and
 * records the copied items in BddHomeImages. start() empties the temp folder and removes old image
 * folders first. The object is its own base communicator, so each finished transfer comes back to
 * onSuccess, which copies the file, records the item, drops the list head and starts the next
 * download. After the last item the table is rewritten from the saved items and one final
 * onSuccess carries all errors.
 */
package com.dorbevia.sollavo.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddHomeImages;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.LanguageHelper;
import com.dorbevia.sollavo.model.HomeImageItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class DownloaderHomeImages extends Downloader implements
		IDownloaderCommunicator {

	private static final String _TAG = "DownloaderHomeImages";
	private IDownloaderCommunicator _caller;

	private String HOME_IMAGE_FOLDER_TEMP = "";
	private String HOME_IMAGE_FOLDER_FINAL = "";

	private ArrayList<HomeImageItem> _items;
	/**
	 * These are the items whose file reached the final folder, and only they become table rows at
	 * the end.
	 */
	private ArrayList<HomeImageItem> _itemsToSave;
	private BddHomeImages _bdd;
	// The errors of every image so far, reported when the last one is done.
	private String _errors = "";

	public DownloaderHomeImages(ArrayList<HomeImageItem> items,
			IDownloaderCommunicator communicator, Context context) {
		super(communicator, context);
		super.setCommunicator(this);
		_items = items;

		_caller = communicator;
		_itemsToSave = new ArrayList<HomeImageItem>();
		_bdd = new BddHomeImages(context);

		HOME_IMAGE_FOLDER_FINAL = context
				.getString(R.string.internalStorage_homeImagesPath);
		HOME_IMAGE_FOLDER_TEMP = context
				.getString(R.string.internalStorage_homeImagesTempPath);

		_caller.onGetFileCount(_items.size());
	}

	/**
	 * Commence le téléchargement des images
	 */
	public void start() {
		// Vide le répertoire temporaire (avant de télécharger les fichiers) :
		File dir = _context.getDir(HOME_IMAGE_FOLDER_TEMP,
				Context.MODE_PRIVATE);
		if (dir != null && dir.exists()) {
			if (dir.list() != null) {
				FileHelper.deleteDirectory(dir.getAbsolutePath());
			}
		}

		// This deletes every folder whose name contains the final image path, including each
		// per-language folder that copyFile fills. Only images copied in this run then remain on
		// disk.
		cleanOldFolder();

		if (!isNextDownloadAvailable()) {
			// No image: the rows of the images just removed are cleared too.
			_bdd.open(false);
			_bdd.delete(null, null);
			_bdd.close();
			_caller.onSuccess(HOME_IMAGE_FOLDER_TEMP, "", getLanguage(), "");
		}
	}

	@Override
	public void onSuccess(String filePath, String url, String language,
			String error) {
		_caller.onFileFinish(filePath, url, language);

		if (_items != null && _items.size() > 0) {
			String dirDestination;
			// language is the short name given to setOutputPath, so a short name such as "en"
			// selects the private directory HOME_IMAGE_FOLDER_FINAL + ".en".
			dirDestination = HOME_IMAGE_FOLDER_FINAL + "." + language;

			// Copie le fichier dans le dossier final de la langue
			if ((error != null && error.length() > 0)
					|| !copyFile(filePath, dirDestination)) {
				String message = String.format("Copy error from '%s' to '%s'",
						filePath, HOME_IMAGE_FOLDER_FINAL);
				Log.e(_TAG, message);
				// A download error skips the copy by short-circuit and keeps the download's own
				// message. Otherwise the copy message is kept.
				_errors += (error != null && error.length() > 0) ? error : message;
			} else {
				_itemsToSave.add(_items.get(0));
			}

			_items.remove(0);
		}

		if (!isNextDownloadAvailable()) {
			_bdd.open(false);
			// Rows are rebuilt from _itemsToSave only, so failed items get no row, and if every
			// item fails no row is inserted.
			_bdd.delete(null, null);

			ContentValues contentValues = new ContentValues();
			for (HomeImageItem item : _itemsToSave) {
				contentValues.clear();
				contentValues.put("modified_date", item.getDate());
				contentValues.put("language", item.getLanguage());
				contentValues.put("data", item.getRawData());
				_bdd.insert(null, contentValues);
			}

			_bdd.close();

			// The final report carries the final folder and an empty language. _errors is empty
			// only when every item succeeded.
			_caller.onSuccess(HOME_IMAGE_FOLDER_FINAL, "", "", _errors);
		}
	}

	@Override
	public void onProgress(int downloadedSize, int totalSize) {
		_caller.onProgress(downloadedSize, totalSize);
	}

	@Override
	public void onGetFileCount(int count) {
	}

	/**
	 * The base download's start and finish notifications stop here. The caller hears only the
	 * onFileFinish from onSuccess and the forwarded progress.
	 */
	@Override
	public void onFileFinish(String filePath, String url, String language) {
	}

	@Override
	public void onFileStart(String filePath, String url, String language) {
	}

	/**
	 * Commence le téléchargement des items
	 */
	private boolean isNextDownloadAvailable() {
		if (_items != null && _items.size() > 0) {
			HomeImageItem item = _items.get(0);
			// The file name comes from the URL, and the item's short language becomes the temp
			// path suffix and later selects the final folder.
			String filename = FileHelper.getFilenameFromUrl(item.getUrl());

			super.setFilename(filename);
			super.setUrl(item.getUrl());
			super.setOutputPath(HOME_IMAGE_FOLDER_TEMP,
					LanguageHelper.getShortName(item.getLanguage()));
			super.download();
			return true;
		}
		return false;
	}

	/**
	 * Copie un fichier vers un dossier
	 * 
	 * @param filepath
	 *            - Fichier à copier
	 * @param folderPath
	 *            - Dossier de destination
	 * @return Success ou non
	 * */
	private boolean copyFile(String filepath, String folderPath) {
		boolean success = false;
		try {
			// Récupère le répertoire de destination
			File dirDestination = null;
			// getDir creates the directory if needed. The copy reports false when
			// FileHelper.copyFile throws, and that exception is logged.
			dirDestination = _context.getDir(folderPath, Context.MODE_PRIVATE);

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

	private void cleanOldFolder() {

		try {
			final String folderName = _context
					.getString(R.string.internalStorage_homeImagesPath);
			// The parent of a getDir directory is the folder that holds all getDir directories, so
			// the filter below scans every one of them.
			File dir = _context.getDir("", Context.MODE_PRIVATE)
					.getParentFile();
			if (dir != null) {

				// Uniquement les répertoires dont le nom contient folderName
				File[] subDirs = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.getName().contains(folderName);
					}
				});

				if (subDirs != null) {
					for (File dirItem : subDirs) {
						try {
							FileHelper.deleteDirectory(dirItem
									.getAbsolutePath());
						} catch (Exception e) {
							// A failed deletion is logged and the loop goes on with the next
							// folder.
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
