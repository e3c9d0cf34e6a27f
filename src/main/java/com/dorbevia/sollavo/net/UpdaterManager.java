/*
 * Runs one content update (map, news, home image or shops) per call. It checks connectivity, picks
 * a URL pair from resources (the tester variant when the device is flagged and enabled in the
 * tester database) and asks an Updater for the version data at index 0. The Updater reports back
 * through an anonymous callback. On success, if the version table holds the expected key, the
 * item's data is fetched from index 1; otherwise the communicator gets onUpdaterFinish. Progress
 * is forwarded as a percentage only while the current file's URL matches the shops archive
 * pattern.
 */
package com.dorbevia.sollavo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddAndroidTester;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.interfaces.IUpdaterCommunicator;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.misc.Setting;

import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdaterManager
{
    public enum UpdateType
    {
            MAP, NEWS, HOME_IMAGE, SHOPS;
    }
    
	private Context _context;
	private IUpdaterCommunicator _communicator;
	private boolean _noConnection;
	private boolean _isAndroidTester;
	private Updater _updater;
	/**
	 * Maps a resource key to its URL array: index 0 is the version URL, index 1 the data URL.
	 * launchUpdater fills the entry before the Updater can report, and onSuccess reads it back.
	 */
	private Hashtable<String, String[]> _urls;
	
	/**
	 * Set by onFileStart for each file. It gates progress reporting and the user prompt in the MAP
	 * fallback branch.
	 */
	private boolean _isMapFile;
	
	private final String _keyHomeImage;
	private final String _keyNews;
	private final String _keyMap;
	private final String _keyShops;
	
	public UpdaterManager(Context context, IUpdaterCommunicator communicator)
	{
		_context = context;
        BddAndroidTester bddAndroidTester = new BddAndroidTester(_context);
        bddAndroidTester.open(true);
		_communicator = communicator;
		_noConnection = false;
		// Tester mode needs both the device check and the flag stored in the database. It is read
		// once here, so a later database change only affects a new manager.
		_isAndroidTester = Helper.isAndroidTester(_context) && bddAndroidTester.getAndroidTesterIsEnable();
		bddAndroidTester.close();
		_urls = new Hashtable<String, String[]>();
		
		_keyHomeImage = _context.getString(R.string.updaterHomeImageUrlKeys);
		_keyNews = _context.getString(R.string.updaterNewsUrlKeys);
		_keyMap = _context.getString(R.string.updaterMapUrlKeys);
		_keyShops = _context.getString(R.string.updaterShopsUrlKeys);
		
		try
        {
            // A failure to set the language is printed and ignored, and construction continues.
            Setting.getInstance().setLanguage(Locale.getDefault().getLanguage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		
	}
	
	public void launchUpdater(final UpdateType type)
	{
		// With no connected network, a short toast is shown and the caller still receives
		// onUpdaterFinish.
		if(!isConnectingToInternet())
		{
			Toast.makeText(_context, R.string.updateToast_noInternetConnection, Toast.LENGTH_SHORT).show();
			_communicator.onUpdaterFinish();
		}
		else
		{
			_updater = new Updater(new IDownloaderCommunicator()
			{
				@Override
				public void onGetFileCount(int fileCount)
				{
				}
				@Override
				public void onFileStart(String filePath, String url, String language)
				{
				    // Seuls les fichiers shops_<n>.zip déclenchent le suivi de progression.
				    Pattern p = Pattern.compile("(shops_[0-9]+.zip)");
				    Matcher m = p.matcher(url);
				    
				    Helper.logMe("MapUpdater", "onFileStart: " + url);
				    // For example, a URL ending in shops_12.zip matches, sets the flag and fires
				    // onUpdaterStart. Any other URL clears the flag, so its progress is not
				    // reported.
				    if(m != null && m.find())
                    {
				        _isMapFile = true;
				        _communicator.onUpdaterStart();
                    }
                    else
                        _isMapFile = false;
				}
				@Override
				public void onFileFinish(String filePath, String url, String language)
				{
				}
				@Override
				public void onSuccess(String filePath, String url, String language, String error)
				{
					// The version table filled by the earlier version request. A missing key for
					// the requested type ends the run without an update.
					Hashtable<String, Long> jsonVersions = _updater.getJsonVersions();
						  
					switch (type)
					{
						case MAP:
							if(_urls.containsKey(_keyMap) && jsonVersions.containsKey("url_map_version"))
								_updater.updateMap(_urls.get(_keyMap)[1]);
							else
							{
								// If the last file started was a shops archive, the user is asked
								// before the finish is signalled.
								if(_isMapFile)
									_communicator.onUpdaterAskUser();
								_communicator.onUpdaterFinish();
							}
							break;
						case HOME_IMAGE:
							if(_urls.containsKey(_keyHomeImage) && jsonVersions.containsKey("url_home_images_version"))
								_updater.updateHomeImages(_urls.get(_keyHomeImage)[1]);
							else
								_communicator.onUpdaterFinish();
							break;
						case NEWS:
							if(_urls.containsKey(_keyNews) && jsonVersions.containsKey("url_home_images_news_version"))
								_updater.updateHomeImageNews(_urls.get(_keyNews)[1]);
							else
								_communicator.onUpdaterFinish();
							break;
						case SHOPS:
							if(_urls.containsKey(_keyShops) && jsonVersions.containsKey("url_shops_version"))
								_updater.updateShops(_urls.get(_keyShops)[1]);
							else
								_communicator.onUpdaterFinish();
							break;
						default:
							break;
					}
				}
				@Override
				public void onProgress(int currentProgress, int totalSize)
				{
					if(_isMapFile)
					{
						// Scales the progress to a 0–100 range. For example, 250 of 1000 bytes
						// gives ratio 0.1 and reports 25 out of 100.
						float ratio = 100f / totalSize;
						int current = (int) (currentProgress * ratio);
						_communicator.onUpdaterOnProgress(current, 100);
					}
				}
			}, _context);
			
			// The URL array is stored before the version request, so onSuccess can read index 1 of
			// the same entry.
			switch (type)
			{
				case MAP:
					if(_isAndroidTester)
						_urls.put(_keyMap, _context.getResources().getStringArray(R.array.updaterMapUrlValuesAndroidTester));
					else
						_urls.put(_keyMap, _context.getResources().getStringArray(R.array.updaterMapUrlValues));
					// When the version request reports false, nothing more will call back, so the
					// finish is signalled here.
					if(!_updater.getMapVersion(_urls.get(_keyMap)[0]))
						_communicator.onUpdaterFinish();
					break;
				case HOME_IMAGE:
					if(_isAndroidTester)
						_urls.put(_keyHomeImage, _context.getResources().getStringArray(R.array.updaterHomeImageUrlValuesAndroidTester));
					else
						_urls.put(_keyHomeImage, _context.getResources().getStringArray(R.array.updaterHomeImageUrlValues));
					if(!_updater.getHomeImagesVersion(_urls.get(_keyHomeImage)[0]))
						_communicator.onUpdaterFinish();
					break;
				case NEWS:
					if(_isAndroidTester)
						_urls.put(_keyNews, _context.getResources().getStringArray(R.array.updaterNewsUrlValuesAndroidTester));
					else
						_urls.put(_keyNews, _context.getResources().getStringArray(R.array.updaterNewsUrlValues));
					if(!_updater.getHomeImageNewsVersion(_urls.get(_keyNews)[0]))
						_communicator.onUpdaterFinish();
					break;
				case SHOPS:
					if(_isAndroidTester)
						_urls.put(_keyShops, _context.getResources().getStringArray(R.array.updaterShopsUrlValuesAndroidTester));
					else
						_urls.put(_keyShops, _context.getResources().getStringArray(R.array.updaterShopsUrlValues));
					if(!_updater.getShopsVersion(_urls.get(_keyShops)[0]))
						_communicator.onUpdaterFinish();
					break;
				default:
					break;
			}
		}
	}
	
	public boolean isConnectingToInternet()
	{
		// The field is reset, then set true at the first CONNECTED entry. The method returns false
		// when the service or the network list is null, or when no network is connected.
		_noConnection = false;
		ConnectivityManager connectivity = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		if(connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if(info != null)
			{
				for(int i = 0; i < info.length; i++)
				{
					if(info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						_noConnection = true;
						break;
					}
				}
			}
		}
		return _noConnection;
	}
}
