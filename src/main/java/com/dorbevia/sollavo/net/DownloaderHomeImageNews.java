package com.dorbevia.sollavo.net;

import android.content.Context;
import android.util.Log;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.LanguageHelper;
import com.dorbevia.sollavo.model.HomeImageNewsItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Downloads the thumbnails or the images of the items in sequence. The type passed to start
 * applies to the whole list.
 */
public class DownloaderHomeImageNews extends Downloader implements
		IDownloaderCommunicator {

	private static final String _TAG = "DownloaderHomeImageNews";
	private IDownloaderCommunicator _caller;
	public static enum DownloadType {
		THUMBNAILS, IMAGES
	}
	private String HOME_IMAGE_NEWS_FOLDER_TEMP = "";
	private String HOME_IMAGE_NEWS_FOLDER_FINAL = "";

	private DownloadType _type;
	private ArrayList<HomeImageNewsItem> _items;
	// The errors of every item so far, reported when the last one is done.
	private String _errors = "";

	public DownloaderHomeImageNews(ArrayList<HomeImageNewsItem> items,
			IDownloaderCommunicator communicator, Context context) {
		super(communicator, context);
		super.setCommunicator(this);
		_items = items;

		_caller = communicator;
		HOME_IMAGE_NEWS_FOLDER_FINAL = context
				.getString(R.string.internalStorage_homeImageNewsPath);
		HOME_IMAGE_NEWS_FOLDER_TEMP = context
				.getString(R.string.internalStorage_homeImageNewsTempPath);

		// The count is reported here once, and items must not be null.
		_caller.onGetFileCount(_items.size());
	}

	/**
	 * Commence le téléchargement des items (Thumbnails ou Images)
	 * 
	 * @param type
	 *            - Type à télécharger
	 */
	public void start(DownloadType type) {
		_type = type;

		// Vide le répertoire temporaire (avant de télécharger les fichiers) :
		File dir = _context.getDir(HOME_IMAGE_NEWS_FOLDER_TEMP,
				Context.MODE_PRIVATE);
		if (dir != null && dir.exists()) {
			if (dir.list() != null) {
				FileHelper.deleteDirectory(dir.getAbsolutePath());
			}
		}

		if (!isNextDownloadAvailable(type)) {
			// An empty list is reported at once with the temporary folder name and an empty error.
			_caller.onSuccess(HOME_IMAGE_NEWS_FOLDER_TEMP, "", getLanguage(), "");
		}
	}

	@Override
	public void onSuccess(String filePath, String url, String language,
			String error) {
		_caller.onFileFinish(filePath, url, language);

		if (_items != null && _items.size() > 0) {
			String dirDestination;
			// A dot is always added, even for an empty language: final folder "X" with "fr" gives
			// "X.fr".
			dirDestination = HOME_IMAGE_NEWS_FOLDER_FINAL + "."
					+ language;

			if ((error == null || error.length() == 0)) {
				// Copie le fichier dans le dossier final de la langue
				if (!copyFile(filePath, dirDestination)) {
					error = String.format(
							"Copy error from '%s' to '%s'", filePath,
							HOME_IMAGE_NEWS_FOLDER_FINAL);
					Log.e(_TAG, error);
				}
			}
			if (error != null) {
				_errors += error;
			}

			// Removing the head before the next check moves on to the next item, whether or not
			// the copy worked.
			_items.remove(0);
		}

		if (!isNextDownloadAvailable(_type)) {
			// Completion passes the final folder, an empty language and the errors of every file.
			_caller.onSuccess(HOME_IMAGE_NEWS_FOLDER_FINAL, "", "", _errors);
		}
	}

	@Override
	public void onProgress(int downloadedSize, int totalSize) {
		_caller.onProgress(downloadedSize, totalSize);
	}

	@Override
	public void onGetFileCount(int count) {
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
	 * Commence le téléchargement des items Images
	 */
	public void downloadImages() {
		// An empty list throws IndexOutOfBoundsException here. isNextDownloadAvailable checks the
		// size before calling this.
		HomeImageNewsItem item = _items.get(0);
		String filename = item.getImageName();

		super.setFilename(filename);
		super.setUrl(item.getUrlImage());
		// The short language name is the folder suffix. onSuccess receives the same value and uses
		// it for the final folder.
		super.setOutputPath(HOME_IMAGE_NEWS_FOLDER_TEMP, LanguageHelper.getShortName(item
				.getLanguage()));
		super.download();
	}

	/**
	 * Commence le téléchargement des items Thumbnails
	 */
	public void downloadThumbnail() {
		HomeImageNewsItem item = _items.get(0);
		String filename = item.getThumbnailName();

		super.setFilename(filename);
		super.setUrl(item.getUrlThumbnail());
		super.setOutputPath(HOME_IMAGE_NEWS_FOLDER_TEMP, LanguageHelper.getShortName(item
				.getLanguage()));
		super.download();
	}

	/**
	 * Check if another download is available for the given type Call the
	 * corresponding method to download
	 * 
	 * @param type
	 *            - Type à télécharger
	 * @return true or false
	 */
	private boolean isNextDownloadAvailable(DownloadType type) {
		if (_items != null && _items.size() > 0) {
			// A null type throws NullPointerException in this switch, so start must run first.
			switch (type) {
			case THUMBNAILS:
				downloadThumbnail();
				break;
			case IMAGES:
				downloadImages();
				break;
			}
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
			dirDestination = _context
					.getDir(folderPath, Context.MODE_PRIVATE);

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

	/**
	 * Deletes the final image folders for every language.
	 */
	public void cleanOldFolder() {

		try {
			final String folderName = _context
					.getString(R.string.internalStorage_homeImageNewsPath);
			// getDir("") is used only to reach its parent, the directory that holds the getDir
			// folders.
			File dir = _context.getDir("", Context.MODE_PRIVATE)
					.getParentFile();
			if (dir != null) {

				// Uniquement les répertoires dont le nom contient folderName
				File[] subDirs = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// This is a substring match, so per-language folders such as "name.fr" are
						// removed too.
						return pathname.getName().contains(folderName);
					}
				});

				if (subDirs != null) {
					for (File dirItem : subDirs) {
						try {
							FileHelper.deleteDirectory(dirItem
									.getAbsolutePath());
						} catch (Exception e) {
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
