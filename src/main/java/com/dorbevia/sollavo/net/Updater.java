/*
 * Checks whether the home images, home image news, map and shops content on the server is newer
 * than the local copy, and if so downloads and stores it. Each getXVersion method downloads a
 * small JSON version file into a temp folder and parses its version. If that version is above the
 * stored one in BddVersions, it records the version in _jsonVersion. The matching updateX method
 * replaces local data only while that key is present, then saves the version and removes the key,
 * so the check must come before the update on the same instance. Every result reaches the
 * communicator given at construction through its callbacks.
 */
package com.dorbevia.sollavo.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddHomeImageNews;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddShops;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageNewsParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageNewsVersionParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageVersionParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonShopsParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonShopsVersionParser;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.HomeImageItem;
import com.dorbevia.sollavo.model.HomeImageNewsItem;
import com.dorbevia.sollavo.model.ShopItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

/**
 * The version table and _mapVersion belong to one instance, so a version check and its update must
 * be called on the same Updater for the update to see what the check found.
 */
public class Updater {

	/**
	 * The four names ending in _VERSION are the keys of _jsonVersion: each is put by a getXVersion
	 * callback and removed by the matching update once its data or version has been written.
	 */
	public static final String URL_HOME_IMAGES_VERSION = "url_home_images_version";
	public static final String URL_HOME_IMAGES = "url_home_images";
	public static final String URL_HOME_IMAGES_NEWS_VERSION = "url_home_images_news_version";
	public static final String URL_HOME_IMAGES_NEWS = "url_home_images_news";
	public static final String URL_MAP_VERSION = "url_map_version";
	public static final String URL_MAP = "url_map";
	public static final String URL_SHOPS_VERSION = "url_shops_version";
	public static final String URL_SHOPS = "url_shops";
	
	private static final String _TAG = "Updater";
	
	private Context _context;
	private IDownloaderCommunicator _communicator;
	/**
	 * Loaded in the constructor and read by every version check, so the comparisons use the
	 * versions stored before this instance was created plus any it has written since.
	 */
	private BddVersions _bdd;

	/**
	 * Filled from string resources in the constructor; each download passes JSON_TEMP_FOLDER as
	 * output path and one of these names as its file name.
	 */
	private String JSON_TEMP_FOLDER="";
	private String JSON_HOME_IMAGES_NAME="";
	private String JSON_HOME_IMAGE_VERSION_NAME="";
	private String JSON_HOME_IMAGE_NEWS_NAME="";
	private String JSON_HOME_IMAGE_NEWS_VERSION_NAME="";
	private String JSON_MAP_NAME="";
	private String JSON_MAP_VERSION_NAME="";
	/**
	 * Stays 0 until getMapVersion finds a newer map version, and keeps the last such value
	 * afterwards; updateMap formats it into the map URL.
	 */
	private long _mapVersion=0;
	private String JSON_SHOPS_NAME="";
	private String JSON_SHOPS_VERSION_NAME="";
	
	/** versions found newer than the stored ones, keyed by
	 * Updater.URL_HOME_IMAGES_VERSION
	 * Updater.URL_HOME_IMAGES_NEWS_VERSION
	 * Updater.URL_MAP_VERSION
	 * Updater.URL_SHOPS_VERSION
	 */
	private Hashtable<String, Long> _jsonVersion = new Hashtable<String, Long>();
	
	public Updater(IDownloaderCommunicator communicator, Context context) {
		_context=context;
		_communicator=communicator;
		_bdd=new BddVersions(_context);
		// Loading here, before any check runs, is what lets the callbacks compare against stored
		// versions without loading again.
		_bdd.load();
		
		JSON_TEMP_FOLDER=context.getString(R.string.internalStorage_jsonPath);
		JSON_HOME_IMAGES_NAME=context.getString(R.string.internalStorage_homeImagesJsonFilenamePath);
		JSON_HOME_IMAGE_VERSION_NAME=context.getString(R.string.internalStorage_homeImagesVersionJsonFilenamePath);
		JSON_HOME_IMAGE_NEWS_NAME=context.getString(R.string.internalStorage_homeImageNewsJsonFilenamePath);
		JSON_HOME_IMAGE_NEWS_VERSION_NAME=context.getString(R.string.internalStorage_homeImageNewsVersionJsonFilenamePath);
		JSON_MAP_NAME=context.getString(R.string.internalStorage_mapFilenamePath);
		JSON_MAP_VERSION_NAME=context.getString(R.string.internalStorage_mapVersionJsonFilenamePath);
		JSON_SHOPS_NAME=context.getString(R.string.internalStorage_shopsFilenamePath);
		JSON_SHOPS_VERSION_NAME=context.getString(R.string.internalStorage_shopsVersionJsonFilenamePath);
	}
	
	/**
	 * get the WebServices url to download home images versions info
	 * @param url 
	 * @return true if the download request was started without error
	 */
	public boolean getHomeImagesVersion(String url) {
		// Becomes true once download() returns without throwing, so true means the request was
		// launched, not that the file arrived or parsed.
		boolean requestSuccess=false;
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onFileStart(String filename, String url, String language) {}
				
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						// The downloader reports a path; a missing file, like a parse error below,
						// is skipped and still ends in the onSuccess forward.
						File homeImagesFile = new File(filename);
						if(homeImagesFile.exists()) {
	
							JsonHomeImageVersionParser homeImageJsonVersionParser;
							try {
								homeImageJsonVersionParser = new JsonHomeImageVersionParser(new FileInputStream(filename));
								long versionJson = homeImageJsonVersionParser.getVersion();
								long versionBdd = _bdd.getHomeImagesVersion();
								// Only a strictly newer version is recorded: with 5 stored, a
								// remote 5 adds nothing while a remote 6 puts 6 under
								// URL_HOME_IMAGES_VERSION.
								if(versionJson>versionBdd) {
									_jsonVersion.put(Updater.URL_HOME_IMAGES_VERSION, versionJson);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					else Log.e(_TAG, "Home image download failed!");
					// Forwarded whatever the parse outcome, so a parse failure reaches the
					// communicator as onSuccess with the download's own error value and no new
					// table entry.
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progress, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					// Start, progress and file count of this small file are dropped; only finish
					// and the onSuccess result reach the communicator.
					_communicator.onFileFinish(filename, url, language);
				}
			};
			// An exception from building, configuring or starting the downloader is caught below
			// and makes the method return false.
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_HOME_IMAGE_VERSION_NAME);
	        downloader.setUrl(url);
	        downloader.download();
	        requestSuccess=true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return requestSuccess;
	}
	
	/** download, update home images
	 * notify the result
	 * @param url
	 */
	public void updateHomeImages(String url) {
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				/** download 'home images' which are url on images
				 * to a the home images page
				 * @param url
				 */
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// Set once the image downloader is started, which hands the saving of the
					// version over to that downloader's own onSuccess.
					boolean imagesStarted=false;
					// the real interesting case
					if(error==null || error.length()==0) {
						File homeImagesFile = new File(filename);
						if(homeImagesFile.exists()) {
	
							JsonHomeImageParser homeImageJsonParser;
							try {
								homeImageJsonParser = new JsonHomeImageParser(new FileInputStream(filename));
								ArrayList<HomeImageItem> homeImageItems = homeImageJsonParser.getHomeImageItems();
								// The parsed items go to a second downloader whose communicator
								// forwards every event, so image progress and counts reach the
								// caller, unlike those of the JSON file.
								DownloaderHomeImages imagesDownloader = new DownloaderHomeImages(homeImageItems, new IDownloaderCommunicator() {
									
									@Override
									public void onSuccess(String filename, String url, String language, String error) {
										// The version is stored only on an error-free result;
										// either way the key is removed, so after the first
										// onSuccess here later calls only forward.
										if(_jsonVersion.containsKey(Updater.URL_HOME_IMAGES_VERSION)) {
											if(error==null || error.length()==0) {
												_bdd.setHomeImagesVersion(_jsonVersion.get(Updater.URL_HOME_IMAGES_VERSION));
											}
											else Log.e(_TAG, "Home image download failed!");
											_jsonVersion.remove(Updater.URL_HOME_IMAGES_VERSION);
										}
										_communicator.onSuccess(filename, url, language, error);
									}
									
									@Override
									public void onProgress(int progress, int totalSize) {
										_communicator.onProgress(progress, totalSize);
									}
									
									@Override
									public void onGetFileCount(int i) {
										_communicator.onGetFileCount(i);
									}
									
									@Override
									public void onFileFinish(String filename, String url, String language) {
										_communicator.onFileFinish(filename, url, language);
									}
									
									@Override
									public void onFileStart(String filename, String url, String language) {
										_communicator.onFileStart(filename, url, language);
									}
								}, _context);
								imagesDownloader.start();
								imagesStarted=true;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					else _communicator.onSuccess(filename, url, language, error);

					// Once the images are started, their end stores the version, or not if one failed.
					if(!imagesStarted && _jsonVersion.containsKey(Updater.URL_HOME_IMAGES_VERSION)) {
						// Runs when no image download was started: with no error the pending
						// version is still written, even if the file was missing or parsing threw.
						if(error==null || error.length()==0) {
							_bdd.setHomeImagesVersion(_jsonVersion.get(Updater.URL_HOME_IMAGES_VERSION));
						}
						else Log.e(_TAG, "Home image download failed!");
						_jsonVersion.remove(Updater.URL_HOME_IMAGES_VERSION);
					}
					// on success, no notification here, wait end of image download to notify
				}
				
				@Override
				public void onProgress(int progress, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
				
				@Override
				public void onFileStart(String filename, String url, String language) {}
				
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_HOME_IMAGES_NAME);
	        downloader.setUrl(url);
	        downloader.download();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	
	/**
	 * get the WebServices url to download home images news versions info
	 * @param url 
	 * @return true if the download request was started without error
	 */
	public boolean getHomeImageNewsVersion(String url) {
		boolean requestSuccess=false;
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onFileStart(String filename, String url, String language) {
					// Unlike the home images check, this one forwards onFileStart to the
					// communicator.
					_communicator.onFileStart(filename, url, language);
				}
				
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						File homeImagesFile = new File(filename);
						if(homeImagesFile.exists()) {
	
							JsonHomeImageNewsVersionParser homeImageJsonVersionParser;
							try {
								homeImageJsonVersionParser = new JsonHomeImageNewsVersionParser(new FileInputStream(filename));
								long versionJson = homeImageJsonVersionParser.getVersion();
								// Compared with the stored news version; as above, only a strictly
								// greater value is recorded.
								long versionBdd = _bdd.getNewsVersion();
								if(versionJson>versionBdd) {
									_jsonVersion.put(Updater.URL_HOME_IMAGES_NEWS_VERSION, versionJson);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progress, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_HOME_IMAGE_NEWS_VERSION_NAME);
	        downloader.setUrl(url);
	        downloader.download();
	        requestSuccess=true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return requestSuccess;
	}
	
	/** download, update home images news
	 * notify the result
	 * @param url
	 */
	public void updateHomeImageNews(String url) {
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						File homeImagesFile = new File(filename);
						if(homeImagesFile.exists()) {
	
							JsonHomeImageNewsParser homeImageJsonParser;
							try {
								homeImageJsonParser = new JsonHomeImageNewsParser(new FileInputStream(filename));
								ArrayList<HomeImageNewsItem> homeImageItems = homeImageJsonParser.getHomeImageNewsItems();
								// The parsed news only replaces the local rows when the version
								// check found a newer version; otherwise the items are discarded.
								if(_jsonVersion.containsKey(Updater.URL_HOME_IMAGES_NEWS_VERSION)) {
									BddHomeImageNews bddNews = new BddHomeImageNews(_context);
									bddNews.open(false);
									// Existing rows are deleted, with null selection arguments,
									// before the new rows are inserted, so the table holds only
									// the downloaded items.
									bddNews.delete(null, null);
									ContentValues values = new ContentValues();
									for(HomeImageNewsItem item : homeImageItems) {
										// One ContentValues is reused, so it is cleared each time
										// to keep one item's fields out of the next insert.
										values.clear();
										values.put("modified_date", item.getUpdateDate());
			        					values.put("new_id", item.getNid());
			        					values.put("new_carousel", item.getIsCaroussel());
			        					values.put("language", item.getLanguage());
			        					values.put("data", item.getRawData());
			        					bddNews.insert(null, values);
									}
									bddNews.close();
									// The version is saved only after every row is inserted and
									// the database closed, so an exception during insertion leaves
									// the old version stored.
									_bdd.setNewsVersion(_jsonVersion.get(Updater.URL_HOME_IMAGES_NEWS_VERSION));
									_jsonVersion.remove(Updater.URL_HOME_IMAGES_NEWS_VERSION);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// Forwarded in every case, including when no newer version was pending and
					// nothing was written.
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progress, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
				
				@Override
				public void onFileStart(String filename, String url, String language) {}
				
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_HOME_IMAGE_NEWS_NAME);
	        downloader.setUrl(url);
	        downloader.download();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	/**
	 * get the WebServices url to download map versions info
	 * @param url 
	 * @return true if the download request was started without error
	 */
	public boolean getMapVersion(String url) {
		boolean requestSuccess=false;
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onFileStart(String filename, String url, String language) {}
				
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					if(error==null || error.length()==0) {
						// the real interesting case
						File shopsFile = new File(filename);
						if(shopsFile.exists()) {
	
							JsonShopsVersionParser shopsJsonVersionParser;
							try {
								shopsJsonVersionParser = new JsonShopsVersionParser(new FileInputStream(filename));
								long versionJson;
								// When the updater_type string resource equals "1", the version is
								// the second element of getFilesVersion(); otherwise it is
								// getVersion().
								if(
										(_context.getString(R.string.updater_type)
												.contentEquals("1"))
									)
									versionJson = shopsJsonVersionParser.getFilesVersion()[1];
								else
									versionJson = shopsJsonVersionParser.getVersion();
									
								// The stored value compared for the map is the one BddVersions
								// returns from getShopsVersion.
								long versionBdd = _bdd.getShopsVersion();
								long versionBddTemp = 0;
								// check also when last download is OK but extraction not performed yet
								//		otherwise after map extract it will redownload full new map!
								BddMap bdd = new BddMap(_context);
								// The last map date in BddMap is also compared, so a map already
								// downloaded but not yet extracted is not requested again.
								bdd.open(false);
								versionBddTemp = bdd.getLastMapDate();
								bdd.close();
								
								// Both must be exceeded: with stored version 8 and last map date
								// 10, a remote 10 records nothing, while a remote 11 is recorded.
								if(versionJson>versionBdd && versionJson>versionBddTemp) {
									// Kept outside the table as well, because updateMap needs it
									// to build the URL before any callback runs.
									_mapVersion=versionJson;	// used to build the map url in updateMap()
									_jsonVersion.put(Updater.URL_MAP_VERSION, versionJson);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progresse, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_MAP_VERSION_NAME);
	        downloader.setUrl(url);
	        downloader.download();
	        requestSuccess=true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return requestSuccess;
	}

	/** download, update map
	 * notify the result
	 * @param url
	 */
	public void updateMap(final String url) {
		try {
			ArrayList<String> urls = new ArrayList<String>();
			// The url is a String.format pattern filled with _mapVersion: a pattern ending in
			// "map_%d.zip" with version 42 gives "map_42.zip"; if no newer version was found, 0 is
			// used.
			urls.add(String.format(url, _mapVersion));
			// The file name is taken from the formatted URL up front, because the callback only
			// gets a directory name to which it must append it.
			final String filename = FileHelper.getFilenameFromUrl(urls.get(0));
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onSuccess(String filePath, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						Helper.logMe(_TAG, "Download map file success!");
						// The reported value is treated as a private app directory name; getDir
						// resolves it, creating it if needed, and the file name is appended to
						// build the full path.
						filePath = _context.getDir(filePath, Context.MODE_PRIVATE).getAbsolutePath();
						filePath += File.separatorChar + filename;
						File mapFile = new File(filePath);
						if(mapFile.exists()) {
							// Only a map found newer by getMapVersion is queued: the existing
							// map_info rows are deleted and the new version and zip path are
							// inserted for later extraction.
							if (_jsonVersion.containsKey(Updater.URL_MAP_VERSION)) {
								BddMap bdd = new BddMap(_context);
								bdd.open(false);
								bdd.delete("map_info", null, null);
								bdd.insertNewMapToExtract(
										_jsonVersion.get(Updater.URL_MAP_VERSION),
										filePath
								);
								bdd.close();
								_jsonVersion.remove(Updater.URL_MAP_VERSION);
							}
						}
					}
					else {
						Helper.logMe(_TAG, "Download map file fail!");						
					}
					// Both onSuccess and onFileFinish are forwarded with the resolved path, on
					// success and on failure alike.
					_communicator.onSuccess(filePath, url, language, error);
					_communicator.onFileFinish(filePath, url, language);
				}
				
				@Override
				public void onProgress(int progresse, int totalSize) {
					_communicator.onProgress(progresse, totalSize);
				}
				
				@Override
				public void onGetFileCount(int i) {
					_communicator.onGetFileCount(i);
				}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
				
				@Override
				public void onFileStart(String filename, String url, String language) {
					_communicator.onFileStart(filename, url, language);
				}
				
			};
			// Unlike the JSON downloads, the map zip goes through DownloaderFiles, with a temp
			// path for the download and a second path for the extracted map.
			DownloaderFiles downloader = new DownloaderFiles(urls, cb,
					_context,
					_context.getString(R.string.internalStorage_mapTempPath),		// place of map zip file for download
					_context.getString(R.string.internalStorage_mapPath),			// place of new extracted map file
					""
					);
			downloader.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * get the WebServices url to download shops versions info
	 * @param url 
	 * @return true if the download request was started without error
	 */
	public boolean getShopsVersion(String url) {
		boolean requestSuccess=false;
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onFileStart(String filename, String url, String language) {}
				
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						File shopsFile = new File(filename);
						if(shopsFile.exists()) {
	
							JsonShopsVersionParser shopsJsonVersionParser;
							try {
								shopsJsonVersionParser = new JsonShopsVersionParser(new FileInputStream(filename));
								long versionJson = shopsJsonVersionParser.getVersion();
								// Shops are compared with the value from getShopsBisVersion, which
								// is also the one updateShops writes.
								long versionBdd = _bdd.getShopsBisVersion();
								if(versionJson>versionBdd) {
									_jsonVersion.put(Updater.URL_SHOPS_VERSION, versionJson);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progresse, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_SHOPS_VERSION_NAME);
	        downloader.setUrl(url);
	        downloader.download();
	        requestSuccess=true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return requestSuccess;
	}
	
	/** download, update shops
	 * notify the result
	 * @param url
	 */
	public void updateShops(String url) {
		try {
			IDownloaderCommunicator cb = new IDownloaderCommunicator() {
	    		
				@Override
				public void onSuccess(String filename, String url, String language, String error) {
					// the real interesting case
					if(error==null || error.length()==0) {
						File shopsFile = new File(filename);
						if(shopsFile.exists()) {
	
							JsonShopsParser shopsJsonParser;
							try {
								shopsJsonParser = new JsonShopsParser(new FileInputStream(filename));
								ArrayList<ShopItem> shopsItems = shopsJsonParser.getShops();
								if(_jsonVersion.containsKey(Updater.URL_SHOPS_VERSION)) {
									BddShops bddShop = new BddShops(_context);
									bddShop.open(false);
									// All shops are deleted and each parsed item is inserted, so
									// the table ends up holding just the downloaded list.
									bddShop.deleteAll();
									for(ShopItem item : shopsItems) {
										bddShop.insertShop(item);
									}
									bddShop.close();
									// Saved after the inserts and close succeed, then the key is
									// removed so a second updateShops without a new check changes
									// nothing.
									_bdd.setShopsBisVersion(_jsonVersion.get(Updater.URL_SHOPS_VERSION));
									_jsonVersion.remove(Updater.URL_SHOPS_VERSION);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					_communicator.onSuccess(filename, url, language, error);
				}
				
				@Override
				public void onProgress(int progresse, int totalSize) {}
				
				@Override
				public void onGetFileCount(int i) {}
				
				@Override
				public void onFileFinish(String filename, String url, String language) {
					_communicator.onFileFinish(filename, url, language);
				}
				
				@Override
				public void onFileStart(String filename, String url, String language) {
					_communicator.onFileStart(filename, url, language);
				}
			};
			DownloaderJson downloader = new DownloaderJson(null, cb, _context);
			downloader.setOutputPath(JSON_TEMP_FOLDER,"");
	        downloader.setFilename(JSON_SHOPS_NAME);
	        downloader.setUrl(url);
	        downloader.download();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	
	

	
	
	
	
	/** return Hashtable of versions extracted during
	 *  - getHomeImagesVersion()
	 *  - getHomeImageNewsVersion()
	 *  - getMapVersion()
	 *  - getShopsVersion()
	 * @return
	 */
	public Hashtable<String, Long> getJsonVersions() {
		// The live table is returned, not a copy, so a caller that adds or removes keys changes
		// what the update methods will do.
		return _jsonVersion;
	}
	
}
