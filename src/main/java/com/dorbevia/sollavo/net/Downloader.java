package com.dorbevia.sollavo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.Helper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Class reponsible of downloading one file
 */
public abstract class Downloader {

	/**
	 * Base for one-file downloads. Subclasses set the URL, file name and output path, then call
	 * download(); the result arrives through _communicator.
	 */
	private static final String _TAG = "Downloader";
	protected IDownloaderCommunicator _communicator;
	protected Context _context;

	protected String _url = "";
	protected String _outputPath = "";
	protected String _language = "";
	protected String _filename = "";

	protected volatile boolean _isDownloading = false;
	protected volatile boolean _stopDownload = false;

	/*
	 * Constructeur principal
	 * 
	 * @param communicator - Interface
	 * 
	 * @param context - Contexte applicatif
	 */
	public Downloader(IDownloaderCommunicator communicator, Context context) {
		_communicator = communicator;
		_context = context;
	}

	/**
	 * @param communicator
	 *            the communicator to set
	 */
	protected void setCommunicator(IDownloaderCommunicator communicator) {
		_communicator = communicator;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	protected void setUrl(String url) {
		_url = url;
	}

	/**
	 * The language becomes a suffix of the folder name: path "X" and language "fr" give "X.fr". An
	 * empty language leaves the path as it is, and a null language throws NullPointerException.
	 */
	protected void setOutputPath(String path, String language) {
		_language = language;
		if (!language.isEmpty()) {
			_outputPath = path + "." + language;
		} else {
			_outputPath = path;
		}
	}

	protected void setFilename(String filename) {
		_filename = filename;
	}

	/*
	 * Retrieve URL
	 * 
	 * @return String
	 */
	public String getUrl() {
		return _url;
	}

	/*
	 * Retrieve output path
	 * 
	 * @return String
	 */
	public String getOutputPath() {
		return _outputPath;
	}

	/*
	 * Retrieve language
	 * 
	 * @return String
	 */
	public String getLanguage() {
		return _language;
	}

	/*
	 * Retrieve the download state
	 * 
	 * @return boolean
	 */
	public boolean getIsDownloading() {
		return _isDownloading;
	}

	/**
	 * Start downloading the file
	 */
	protected synchronized void download() {
		// Si on est déjà en train de télécharger, on ne va pas plus loin
		if (_isDownloading) {
			// A call made while busy starts no thread. It reports the message in the error
			// argument of onSuccess with an empty file path.
			_communicator.onSuccess(_filename, _url, "",
					"Already downloading a file.");
			return;
		}
		// Busy from here, before the thread starts, so that a second call is refused.
		_isDownloading = true;

		// Each download runs on a new thread, so every communicator callback below fires off the
		// calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isError = false;
				String errorMessage = "";
				String filepath = "";

				HttpURLConnection urlConnection = null;
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				// The finally block runs even on the no-connection return. In that case onSuccess
				// still fires, with an empty path and an empty error.
				try {
					// Verification de la connexion internet
					if (!isConnectingToInternet())
						return;

					// Commence le téléchargement
					Helper.logMe(_TAG, "Start downloding '" + _filename + "'");
					_communicator.onFileStart(_filename, _url, "");
					// This is a system property, so keep-alive is turned off for the whole
					// process, not only for this connection.
					System.setProperty("http.keepAlive", "false");
					URL url = new URL(_url);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(15000);
					urlConnection.setDoOutput(false);
					urlConnection.connect();

					// On met le fichier dans un repertoire temporaire
					File dir = _context.getDir(_outputPath,
							Context.MODE_PRIVATE);
					File file = new File(dir, _filename);
					// Comparing canonical paths rejects a file name that resolves outside dir, for
					// example one containing "../".
					if (!isInsideDirectory(dir, file)) {
						throw new IllegalArgumentException("Invalid file name '"
								+ _filename + "'");
					}

					// Garde le chemin du fichier
					filepath = file.getAbsolutePath();

					fileOutput = new FileOutputStream(file);
					inputStream = urlConnection.getInputStream();
					// This is -1 when the server sends no length, and it is passed to onProgress
					// unchanged.
					int totalSize = urlConnection.getContentLength();
					int downloadedSize = 0;
					byte[] buffer = new byte[Helper.BUFFER_SIZE];
					int bufferLength = 0;
					// _stopDownload is checked before each read, so a stop takes effect after at
					// most one 8 KB buffer.
					while (!_stopDownload
							&& (bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						_communicator.onProgress(downloadedSize, totalSize);
					}

					fileOutput.close();

					// Si on demande d'arreter le téléchargement (download
					// annulé)
					if (_stopDownload) {
						// A cancelled file is deleted and only a message is returned. isError
						// stays false, so nothing is logged.
						errorMessage += "Download stopped by user!\r\n";
						file.delete();
					}
				} catch (MalformedURLException ex) {
					isError = true;
					errorMessage += ex.getMessage();
					ex.printStackTrace();
				} catch (IOException ex) {
					isError = true;
					// On an HTTP error the server's error body becomes the message. If reading it
					// fails, the exception message is used instead.
					try {
						if (urlConnection != null) {
							InputStream errorStream = urlConnection
									.getErrorStream();
							String jsonError = Helper
									.convertStreamToString(errorStream);
							errorMessage += jsonError;
						}
					} catch (Exception e) {
						errorMessage += ex.getMessage();
					}
					ex.printStackTrace();
				} catch (Exception ex) {
					isError = true;
					errorMessage += ex.getMessage();
					ex.printStackTrace();
				} finally {
					// The streams and the connection are released on every exit, an HTTP error or
					// a dropped read included.
					close(fileOutput);
					close(inputStream);
					if (urlConnection != null)
						urlConnection.disconnect();
					// Both flags are reset on every exit. onSuccess and then onFileFinish fire
					// exactly once per started thread.
					_isDownloading = false;
					_stopDownload = false;
					if (isError)
						Log.e(_TAG, errorMessage);
					_communicator.onSuccess(filepath, _url, _language,
							errorMessage);
					_communicator.onFileFinish(_filename, _url, ""); // TODO:
																		// Voir
																		// le
																		// langage
				}
			}
		}).start();

	}

	/**
	 * Stop current download
	 */
	protected void stop() {
		// This only sets a flag. If no download is running, it stays set, and the next download
		// stops before its first read.
		_stopDownload = true;
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// A separator is appended before comparing, so base "/a/app_x" does not accept
		// "/a/app_xy/f".
		return path.startsWith(base.endsWith(File.separator) ? base : base
				+ File.separator);
	}

	/*
	 * Vérifie si on est connecté à internet
	 * 
	 * @return boolean
	 */
	private boolean isConnectingToInternet() {
		// Returns true when any network reports CONNECTED. Returns false when the service or its
		// network list is unavailable.
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
