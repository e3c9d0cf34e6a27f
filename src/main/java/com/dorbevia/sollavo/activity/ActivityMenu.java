/*
 * Hosts a menu pane and a content pane. The content pane shows shop lists, settings, an extraction
 * progress page, or a Unity plan that is kept alive and hidden rather than removed. In portrait a
 * SliderLayout decides which pane is visible; in landscape _root stays null and both panes show.
 * onCreate builds the layout, loads FragmentMenu and creates the updater. onLayoutReady either
 * extracts a pending map or shows the plan. Once Unity calls Launch, the queued updates MAP,
 * HOME_IMAGE, NEWS and SHOPS run one at a time, each started from onUpdaterFinish. onNewIntent
 * turns incoming extras into locate or itinerary requests, which are retried every 150 ms until
 * Unity is ready.
 */
package com.dorbevia.sollavo.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.data.map.JsonBuildingParser;
import com.dorbevia.sollavo.fragments.BaseFragmentPage;
import com.dorbevia.sollavo.fragments.FragmentAppInfo;
import com.dorbevia.sollavo.fragments.FragmentExtractor;
import com.dorbevia.sollavo.fragments.FragmentMenu;
import com.dorbevia.sollavo.fragments.FragmentSettings;
import com.dorbevia.sollavo.fragments.FragmentShops;
import com.dorbevia.sollavo.fragments.FragmentShops.FragmentShopsArgs;
import com.dorbevia.sollavo.fragments.FragmentUnity;
import com.dorbevia.sollavo.interfaces.IDialogCommunicator;
import com.dorbevia.sollavo.interfaces.IExtractCommunicator;
import com.dorbevia.sollavo.interfaces.IFragmentCommunicator;
import com.dorbevia.sollavo.interfaces.ILayoutCommunicator;
import com.dorbevia.sollavo.interfaces.IShopFragmentCommunicator;
import com.dorbevia.sollavo.interfaces.IUnityCommunicator;
import com.dorbevia.sollavo.interfaces.IUpdaterCommunicator;
import com.dorbevia.sollavo.interfaces.IZipCommunicator;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.misc.KeyboardHandler;
import com.dorbevia.sollavo.misc.KeyboardHandler.KeyboardState;
import com.dorbevia.sollavo.misc.Setting;
import com.dorbevia.sollavo.misc.ShowDialogHandler;
import com.dorbevia.sollavo.misc.UnZipManager;
import com.dorbevia.sollavo.model.BaseItem;
import com.dorbevia.sollavo.net.UpdaterManager;
import com.dorbevia.sollavo.net.UpdaterManager.UpdateType;
import com.dorbevia.sollavo.net.notification_push.NotificationPushHandler;
import com.dorbevia.sollavo.view.SliderLayout;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * Every callback from fragments, the updater, the unzipper, dialogs and Unity comes back here, and
 * most of them dispatch by testing the current fragment's type with instanceof before casting.
 */
public class ActivityMenu extends UnityPlayerFragmentActivity implements IFragmentCommunicator, IShopFragmentCommunicator, IUpdaterCommunicator, ILayoutCommunicator, IExtractCommunicator, IDialogCommunicator, IUnityCommunicator 
{
	/**
	 * Set only in portrait by onCreate, so every slider call either sits in the portrait branch or
	 * checks for null first.
	 */
	private SliderLayout _root = null;
	public static boolean DualScreenMode = true;
	
	/**
	 * Holds the FragmentMenu or FragmentAppInfo placed in R.id.layout_menu by loadPrimaryFragment.
	 */
	private Fragment _currentPrimaryFragment;
	/**
	 * The page currently shown in R.id.frame_menu_fragmentContainer. It may be the same object as
	 * _unityFragment, and it is null after an unknown page name.
	 */
	private BaseFragmentPage _currentSecondaryFragment;
	/**
	 * Created once on the first plan load and then hidden and shown, never removed, so Unity keeps
	 * its state between pages.
	 */
	private BaseFragmentPage _unityFragment;
	
	private Button _buttonBack;
	private Button _buttonHome;
	/**
	 * Index into _menuNames last chosen in showDetails; onSaveInstanceState writes it under the
	 * key index.
	 */
	private int _selectedIndex = 0;
	private String[] _menuNames;
	
	/**
	 * These four fields and _lastTitle are filled from an itinerary intent in onNewIntent and are
	 * sent back as extras when the back button returns to ActivityShopInfo.
	 */
	private int _topicId;
	private String[] _lastIncludeTopicsFilter;
	private String[] _lastExcludeTopicsFilter;
	private String _lastTitle;
	private int _categorieId;
	
	/**
	 * Opens a fresh search list. The categorie id -2 is the marker that makes
	 * loadSecondaryFragment switch the title to the search title. The force flag replaces a shops
	 * page even when one is already shown.
	 */
	public void toggleToShop(View v)
	{
		_forceLoadOfSecondaryFragment = true;
		FragmentShops.FragmentShopsArgs args = new FragmentShops.FragmentShopsArgs(-1, null, null, true, -2, true, this.getString(R.string.topBar_text_title_search));
		loadSecondaryFragment("menu_stores", args);
		toggleMenu(v);
	}
	/**
	 * Only acts in portrait and only while no map is being extracted. When the slider opens it
	 * hides the keyboard, pauses Unity and refreshes the menu. When it closes it resumes Unity if
	 * the plan is the page, or otherwise pauses the menu fragment and restores the keyboard. These
	 * are else-if branches, so with the plan showing the menu fragment's onPause is not called.
	 */
	public void toggleMenu(View v)
	{
		// While extracting, the menu stays put so the extractor page remains on screen;
		// onExtractFinish clears the flag before it toggles.
		if (!_isExtractingMap)
		{
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)//if the phone is in a portrait orientation
			{
				_root.toggleMenu();
				
				// Read right after the toggle, so it tells which way the slider is now moving.
				if (_root.isOpenning())
				{
					// A keyboard left over from the shops search field would sit over the menu, so
					// it is hidden first.
					this.toogleKeyboard(false);
					if (_isUnityReady)
						((FragmentUnity) _unityFragment).setPause(true);
					
					if (_currentPrimaryFragment instanceof FragmentMenu)
					{
						((FragmentMenu)_currentPrimaryFragment).onResume();
						((FragmentMenu)_currentPrimaryFragment).refreshView();
					}
					
					// Leaving settings by opening the menu gives the settings page a chance to
					// apply its notification choices.
					if (_currentSecondaryFragment instanceof FragmentSettings)
						((FragmentSettings)_currentSecondaryFragment).validNotificationSettings();
				}
				else
					if (!_root.isOpenning() && _isUnityReady && _currentSecondaryFragment instanceof FragmentUnity)
					{
						((FragmentUnity) _unityFragment).setPause(false);
					}
					else
						if (!_root.isOpenning() && _currentPrimaryFragment instanceof FragmentMenu)
						{
							((FragmentMenu)_currentPrimaryFragment).onPause();
							// _showKeyboard comes from the last FragmentShopsArgs, so a search
							// list gets its keyboard back when the menu closes.
							this.toogleKeyboard(_showKeyboard);
						}
			}
		}
	}
	private boolean _isExtractingMap;
	private TextView _textViewTopBarTitle;
	
	public int getSelectedIndex()
	{
		return _selectedIndex;
	}
	public void setSelectedIndex(int value)
	{
		_selectedIndex = value;
	}
	public boolean isOpen()
	{
		// In landscape there is no slider and the menu always shows.
		return _root == null || _root.isOpen();
	}
	/**
	 * Clears _showKeyboard before toggling, so a close triggered from here never reopens the
	 * keyboard.
	 */
	@Override
	public void toogleMenu() 
	{
		_showKeyboard = false;
		toggleMenu(null);
	}
	
	/**
	 * Always reports the back press as handled.
	 */
	public boolean onBackButtonPressed()
	{
		toogleMenu();
		return true;
	}
	
	@Override
	public void onFragmentLoaded() 
	{
		if (_currentPrimaryFragment != null && _currentPrimaryFragment instanceof FragmentMenu)
			((FragmentMenu)_currentPrimaryFragment).onFragmentLoaded();
	}
	
	/**
	 * Scans every topic and compares names case-insensitively through toUpperCase, so "Food"
	 * matches "FOOD". The first match in list order wins, and the method returns -1 when nothing
	 * matches.
	 */
	private int getTopicIdFromName(String topicName)
	{
		int topicId = -1;
		BddMap bdd = new BddMap(this.getApplicationContext());
		bdd.open(true);
		BaseItemsList topics = bdd.getTopics(null,null);
		for(BaseItem item : topics)
			if (item.getName().toUpperCase().contentEquals(topicName.toUpperCase()))
			{
				topicId = item.getId();
				break;
			}
		return topicId;
	}
	
	/**
	 * An open shops page is reused and told to reload. Otherwise a new FragmentShops is built that
	 * keeps the current top bar title; it is created because the current page is not
	 * FragmentShops, not because of the force flag.
	 */
	public void loadShopsByTopic(int topicId, String[] topicIncludeFiler, String[] topicExcludeFiler, int categorieId)
	{
		if (_currentSecondaryFragment != null && _currentSecondaryFragment instanceof FragmentShops)
			((FragmentShops)_currentSecondaryFragment).loadShopsByTopic(topicId, topicIncludeFiler, topicExcludeFiler, categorieId);
		else
		{
			FragmentShops.FragmentShopsArgs args = new FragmentShops.FragmentShopsArgs(topicId, null, null, false, categorieId, true, _textViewTopBarTitle.getText().toString());
			loadSecondaryFragment("menu_stores", args);
		}
			
	}
	
	/**
	 * The name becomes the back text in the top bar when the plan is opened from shop info. The id
	 * builds the path used when back leads to ActivityShopInfo.
	 */
	public void setCurrentDestinationId(int id, String name)
	{
		_destinationId = id;
		_destinationName = name;
	}
	
	/**
	 * Download events are forwarded only while the app info page is the primary fragment.
	 */
	@Override
	public void onUpdaterStart() 
	{
		if (_currentPrimaryFragment != null && _currentPrimaryFragment instanceof FragmentAppInfo)
			((FragmentAppInfo)_currentPrimaryFragment).onDownloadStart();
	}
	@Override
	public void onUpdaterFinish() 
	{
		if (_currentPrimaryFragment != null && _currentPrimaryFragment instanceof FragmentAppInfo)
			((FragmentAppInfo)_currentPrimaryFragment).onDownloadFinish();
		
		// Clearing here makes the size check below skip both the pop and the next launch.
		if (!_updaterManager.isConnectingToInternet())
			_updateQueue.clear();
		
		if (_updateQueue.size() > 0)
		{ 
			if ((_updateQueue.get(0) == UpdateType.NEWS || _updateQueue.get(0) == UpdateType.HOME_IMAGE) && _currentPrimaryFragment != null && _currentPrimaryFragment instanceof FragmentMenu)
				((FragmentMenu)_currentPrimaryFragment).refreshView();
			
			_updateQueue.remove(0);
			
			if (_updateQueue.size() > 0)
				_updaterManager.launchUpdater(_updateQueue.get(0));
		}
		
		// Passing false only checks the info table and never starts an extraction.
		if (_updateQueue.size() == 0)
			if (checkForNewMap(false))
				if (_showDialogHandler != null)
					if (!_showDialogHandler.isOpen())
						_showDialogHandler.askUserToRestart();
	}
	/**
	 * Called from a thread without a looper. Looper.prepare throws if the thread already has one,
	 * and Looper.loop blocks this thread until the delayed runnable has posted the check to the UI
	 * thread and quit the looper.
	 */
	@Override
	public void onUpdaterAskUser() 
	{
		Looper.prepare();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{       
			  @Override
			  public void run() 
			  {
		        	ActivityMenu.this.runOnUiThread(new Runnable()
		      		{
						@Override
						public void run()
						{
							// Same check as the end of onUpdaterFinish: the restart prompt appears
							// only if a new map is recorded and no dialog is open.
							if (checkForNewMap(false))
								if (_showDialogHandler != null)
									if (!_showDialogHandler.isOpen())
										_showDialogHandler.askUserToRestart();
						}
		      		});
		        	Looper.myLooper().quit();
		      }
        }, 500);
	    Looper.loop();
	}
	@Override
	public void onUpdaterStep(int currentStep, int stepCount) 
	{

	}
	@Override
	public void onUpdaterFile(int currentFile, int fileCount) 
	{

	}
	/**
	 * Only the downloaded size is passed on; totalSize is not forwarded to the fragment.
	 */
	@Override
	public void onUpdaterOnProgress(int downloadedSize, int totalSize)
	{
		if (_currentPrimaryFragment != null && _currentPrimaryFragment instanceof FragmentAppInfo)
			((FragmentAppInfo)_currentPrimaryFragment).onDownloadProgress(downloadedSize);
	}
	
	/**
	 * The extractor branch of loadSecondaryFragment also closes an open menu, so the progress page
	 * becomes visible.
	 */
	@Override
	public void onExtractStart(String filepath, String destination) 
	{
		this.loadSecondaryFragment("extractor", null);
		
	}
	/**
	 * Runs on the UI thread, posted from onZipFinish. The plan is shown again at once. 1.5 s later
	 * the menu is opened if it is closed; by then _isExtractingMap is false, so toggleMenu is not
	 * blocked.
	 */
	@Override
	public void onExtractFinish(String filepath, String destination) 
	{
		ProxyUnityToEclispe.Instance().isAsset();
		
		this.loadPlan(false);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{       
			  @Override
			  public void run() 
			  {
		        	ActivityMenu.this.runOnUiThread(new Runnable()
		      		{
						@Override
						public void run()
						{
							// toggleMenu ignores every call while this flag is true, so it is
							// cleared before toogleMenu below.
							_isExtractingMap = false;
							if (!isOpen())
								toogleMenu();
						}
		      		});
		      }
       }, 1500);
		
		
	}
	/**
	 * May be called from the unzip callbacks, so all view work is posted to the UI thread. The
	 * long values are narrowed to int; onZipProgress sends percentages with a total of 100.
	 */
	@Override
	public void onExtractProgress(long currentStep, long totalStep) 
	{
		final int current = (int)currentStep;
		final int total = (int)totalStep;
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if (_currentSecondaryFragment != null && _currentSecondaryFragment instanceof FragmentExtractor)
				{
					// The bar and label are found once through the activity's view tree and cached
					// in fields. They are only looked up while the extractor page is the current
					// page.
					if (_progressBarExtract == null)
						_progressBarExtract = (ProgressBar)ActivityMenu.this.findViewById(R.id.progressBar_extractor_file);
					
					if (_textViewExtract == null)
						_textViewExtract = (TextView)ActivityMenu.this.findViewById(R.id.textView_extractor_step);
					
					if (_textViewExtract != null)
						_textViewExtract.setText(R.string.extractor_text);
					
					if (_progressBarExtract != null)
						_progressBarExtract.setProgress(current);
					
					Helper.logMe("Extractor", String.format("Extraction %d/%d", current, total));
				}
			}
		});
	}
	
	
	private ShowDialogHandler _showDialogHandler ;
	
	/**
	 * Updates run strictly in list order; index 0 is always the one running.
	 */
	private ArrayList<UpdateType> _updateQueue;
	
	/**
	 * Set by Launch. Until then Unity is never paused or resumed, and onLocateRequest keeps
	 * retrying.
	 */
	private boolean _isUnityReady;
	private TextView _textViewExtract;
	private ProgressBar _progressBarExtract;
	/**
	 * A one-shot flag that makes the next shop page load build a new FragmentShops;
	 * loadSecondaryFragment resets it at its end.
	 */
	private boolean _forceLoadOfSecondaryFragment;
	/**
	 * Taken from FragmentShopsArgs.getShowKeyboard and used by toggleMenu and onResume to decide
	 * whether the search field gets the keyboard.
	 */
	private boolean _showKeyboard;
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		this.toogleKeyboard(_showKeyboard);
		Helper.IsAppOnBackground = false;
		// The map path is read from a string resource and passed to JsonParserBase on every
		// resume.
		JsonParserBase.Init(getString(R.string.asset_mapPath));
		
		Helper.logMe("MenuActivity", "OnResume");
		
		// Boolean.parseBoolean returns true only for the text true in any case. A resume that
		// follows onNewIntent skips the advertisement.
		_showAdvertise = Boolean.parseBoolean(this.getString(R.string.advertise_enable)) && !_comeFromAnotherActivity;
		
		//Launch the promo interstitial activity if it is needed
		if (_showAdvertise)
			launchAdvertise();
		
		// Reset so the next ordinary resume may show the advertisement again.
		_comeFromAnotherActivity = false;
	}
	
	private boolean _showAdvertise;
	
	/**
	 * The WebView is never attached to a layout here. Loading the advertise URL only decides
	 * whether ActivityAdvertise is started, and that happens one second after the page finishes
	 * without an error.
	 */
	private void launchAdvertise()
	{
		final WebView webView = new WebView(this.getApplicationContext());
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		 
		//Set our webview
		webView.setWebViewClient(new WebViewClient() {
			
			// onPageFinished can still fire after an error, so this per-client flag blocks the
			// launch in that case.
			boolean error = false;
		
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if (!error)
				{
					//Creation of our intent
					final Intent intent = new Intent(getBaseContext(), ActivityAdvertise.class);
					
					//Handler for the transision
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() 
						{
							startActivity(intent);
							// Passing zeros removes the transition animation, here and when going
							// back to ActivityShopInfo.
							overridePendingTransition(0,0);
							
						}
					}, 1000);
					
				}
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
	
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				error = true;
				view.stopLoading();
			}
		});
		webView.loadUrl(getString(R.string.advertise_url));
	}
	
	/**
	 * Clearing _showKeyboard keeps the next onResume from reopening the keyboard.
	 */
	@Override
	protected void onPause() 
	{	
		super.onPause();
		Helper.IsAppOnBackground = true;
		_showKeyboard = false;
		this.toogleKeyboard(_showKeyboard);
	}
	
	/**
	 * Each return from the stopped state restarts the update chain with only a MAP check, throwing
	 * away whatever was still queued.
	 */
	@Override
	protected void onRestart() 
	{	
		if (_updaterManager != null && _updateQueue != null)
		{
			_updateQueue.clear();
			_updateQueue.add(UpdateType.MAP);
			_updaterManager.launchUpdater(_updateQueue.get(0));
		}
		super.onRestart();
	}
	
	@Override
	protected void onStart() 
	{	
		super.onStart();
		// _tracker stays null when the lookup in onCreate failed, so analytics events are skipped
		// rather than thrown.
		if(_tracker != null)
			_tracker.send(new HitBuilders.EventBuilder().setCategory(this.getString(R.string.ga_category_start_activity))
					 .setLabel(this.getString(R.string.ga_activity_menu_name)).build());
	}
	
	@Override
	protected void onStop() 
	{	
		super.onStop();
		if (_tracker != null)
		{
			_tracker.send(new HitBuilders.EventBuilder().setCategory(this.getString(R.string.ga_category_stop_activity))
					 .setLabel(this.getString(R.string.ga_activity_menu_name)).build());
		}
	}
	
	/**
	 * onNewIntent maps the activityType extra to a constant by name through valueOf; missing or
	 * unknown names fall back to None.
	 */
	public enum ActivitiesList 
	 {
		Promo(10),
	 	News(11),
		ShopInfo(12),
	 	None(13);
		
	 	private final int value;
	
	    private ActivitiesList(int value) 
	    {
	        this.value = value;
	    }
	    public int getValue() 
	    {
	    	return value;
	    }
	 };
	 private int _destinationId;
	 private String _destinationName;
	 /**
	  * True only while the plan is showing a single destination requested from shop info. In that
	  * state the back button returns to ActivityShopInfo instead of opening the menu.
	  */
	 private boolean _fromShopInfo;
	private NotificationPushHandler _notificationManager;
	/**
	 * Set by updateTopbar and cleared at the end of every loadSecondaryFragment.
	 */
	private boolean _isTopBarTitleSet;
	
	
	private UpdaterManager _updaterManager;
	
	/**
	 * The back button and its text label share one branch, and the home button only toggles the
	 * menu.
	 */
	private OnClickListener onClick = new OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			switch(view.getId())
			{
				case R.id.topBar_menu_button_back:
				case R.id.topBar_menu_button_back_text:
					if(_fromShopInfo)
					{
						Intent intent = new Intent(ActivityMenu.this, ActivityShopInfo.class);
						
						String destinationPath;
						boolean loadFromAsset = false;
						// The destination folder is either a relative path resolved from the
						// assets, or a hidden folder on external storage whose name starts with a
						// dot. For id 42 the second form is the storage root, then "." plus
						// DESTINATIONS_FOLDER, then 42.
						if (ProxyUnityToEclispe.Instance().isLoadFromAssetIsRequire())
						{
							destinationPath = JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + _destinationId;
							loadFromAsset = true;
						}
						else
						{
							destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
							destinationPath += "." + JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + _destinationId;
						}
						
						intent.putExtra("loadFromAsset", loadFromAsset);
						intent.putExtra("destinationPath", destinationPath);
							
						intent.putExtra("destinationId", _destinationId);
						
						// These extras give ActivityShopInfo back the list context it sent with
						// the itinerary intent.
						intent.putExtra("topicId", _topicId);
						intent.putExtra("title", _lastTitle);
						intent.putExtra("topicIncludeFilter", _lastIncludeTopicsFilter);
						intent.putExtra("topicExcludeFilter", _lastExcludeTopicsFilter);
						intent.putExtra("categorieId", _categorieId);
						
						intent.putExtra("comeFromPlan", false);
						intent.putExtra("_comeFromPlanButIsNotPlan", true);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
					else
						toogleMenu();
				break;
				
				case R.id.topBar_menu_button_home:
					toogleMenu();
				break;
			}
		}
	};
	private TextView _textViewButtonBack;
	 
	/**
	 * The order matters: the views can only be found after setContentView, and the updater and
	 * proxy are created after the layout and primary fragment exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		_selectedIndex = 0;	
		_showKeyboard = false;
		_isUnityReady = false;
		_topicId = -1;
		_lastIncludeTopicsFilter = null;
		_lastExcludeTopicsFilter = null;
		_lastTitle = "";
		_categorieId = -1;
		_currentPrimaryFragment = null;
		_showAdvertise = false;
		_comeFromAnotherActivity = false;
		_isTopBarTitleSet = false;
		_updateQueue = new ArrayList<UpdateType>();
		_tracker = null;
		
		try
		{
			 // The cast fails unless the Application is a GoogleAnalyticsHelper; any failure only
			 // leaves _tracker null.
			 _tracker = ((GoogleAnalyticsHelper)getApplication()).getTracker();
			 _tracker.setScreenName(this.getString(R.string.ga_activity_menu_name));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		_showDialogHandler = ShowDialogHandler.getInstance(this, this);

		//restart the app when the activity is recreated from a saved state
		if (savedInstanceState != null) 
		{
			try
			{
				Intent i = new Intent(getApplicationContext(), this.getClass());
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);     
                mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
                finish();
                System.exit(2);
	        }
	        catch(Exception ex)
	        {}
		}
		
		// The portrait layout root is cast to SliderLayout so the menu can slide. In landscape the
		// layout is set by id and _root stays null.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)//if the phone is in a portrait orientation
		{
			try
			{
				//load the layout
				_root = (SliderLayout)getLayoutInflater().inflate(R.layout.activity_menu, null);
				_root.setCommunicator(this);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			setContentView(_root);
		}
		else
			setContentView(R.layout.activity_menu);
		
		this.loadPrimaryFragment("FragmentMenu");
		
		_menuNames = this.getResources().getStringArray(R.array.itemsTitleName);
		
		_buttonBack = (Button)findViewById(R.id.topBar_menu_button_back);
		_buttonBack.setOnClickListener(onClick);

		_buttonHome = (Button)findViewById(R.id.topBar_menu_button_home);
		_buttonHome.setOnClickListener(onClick);
		
		_textViewButtonBack = (TextView)findViewById(R.id.topBar_menu_button_back_text);
		_textViewButtonBack.setOnClickListener(onClick);
		
		_textViewTopBarTitle = (TextView)findViewById(R.id.topBarTitle);
		
		// Only while a debugger is attached, the screen size class taken from
		// SCREENLAYOUT_SIZE_MASK is shown in a toast.
		if (Debug.isDebuggerConnected()){
			String textDimension;
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			    textDimension = "Small screen";
			}
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			    textDimension = "Normal screen";
			}
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			    textDimension = "Large screen";
			   }
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			    textDimension = "XLarge screen";
			}
			else {
			    textDimension = "Undefined screen";
			}
			
			Toast.makeText(this, textDimension,
					   Toast.LENGTH_LONG).show();
		}
		
		
		
		// This two-argument call hands over the context and this activity; everywhere else the
		// file uses the no-argument Instance().
		ProxyUnityToEclispe.Instance(getApplicationContext(), this);
		
		_updaterManager = new UpdaterManager(getApplicationContext(), this);
		
		promptUserAboutNotification();
	}
	
	
	/**
	 * Reads the stored set-up flag and closes the database. If notifications were never set up the
	 * user is asked; otherwise the push handler starts now. onDialogResultOk starts it only for
	 * the dialog name notification.
	 */
	private void promptUserAboutNotification()
	{
		BddNotificationsPush bddNotification = new BddNotificationsPush(getApplicationContext());
		bddNotification.open(true);
		boolean notificationIsSetUp = bddNotification.getNotificationSetUpState();
		bddNotification.close();
		
		if (!notificationIsSetUp)
			_showDialogHandler.askUserToEnableNotificationPush();
		else
			initializeNotificationPush();
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) 
	{
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Writes the selected index, although onCreate restarts the app instead of reading it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("index", _selectedIndex);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * In portrait with the menu closed, the current page gets the back press first. Otherwise,
	 * with the menu open or in landscape, the app info page flips back to the menu. If nobody
	 * handles it, an exit dialog appears whose confirm button opens the home screen and finishes
	 * this activity.
	 */
	@Override
	public void onBackPressed() 
	{
		boolean fragmentHandleOnBackButtonPressed = false;
		
		if (_root != null && !_root.isOpen() && _currentSecondaryFragment != null)
		{
			fragmentHandleOnBackButtonPressed = _currentSecondaryFragment.onBackButtonPressed(); 
		}
		else
		{
			if (_currentPrimaryFragment instanceof FragmentAppInfo)
			{
				loadPrimaryFragment("FragmentMenu");
				fragmentHandleOnBackButtonPressed = true;
			}
		}
		
		if (!fragmentHandleOnBackButtonPressed)
		{
			AlertDialog.Builder exitAlertDialog = new AlertDialog.Builder(this);
			exitAlertDialog.setTitle(R.string.exitDialogBox_title);
			exitAlertDialog.setCancelable(false);
			exitAlertDialog.setPositiveButton(R.string.exitDialogBox_confirm, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);   
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
					intent.addCategory(Intent.CATEGORY_HOME);   
					startActivity(intent);
			        ActivityMenu.this.finish();
				}
			});
			exitAlertDialog.setNegativeButton(R.string.exitDialogBox_cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			});
	
			// Exceptions from show are printed and otherwise ignored.
			AlertDialog alert = exitAlertDialog.create();
			if (alert != null)
				try
				{
					alert.show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
		}
		
	}

	/**
	 * checkForNewMap(true) starts unzipping a pending map, and its progress page replaces the
	 * plan. Otherwise the plan is shown straight away.
	 */
	@Override
	public void onLayoutReady() 
	{
	    if (!checkForNewMap(true))
	    {
	    	//no new map to extract, so show the plan
	    	loadPlan(false);
	    }
	}
	
	/**
	 * Maps the menu index to a page name from R.array.itemsTitleName. Each shop entry forces a new
	 * FragmentShops filtered by one special topic string. For example, menu_parkings shows the
	 * parkings title with categorie -1, while stores, restaurants and rent use the proxy's store
	 * category id. Services reuses the menu_stores page name. Unknown names show a toast and an
	 * empty title.
	 */
	@Override
	public void showDetails(int index) 
	{
		String selectedMenuName = _menuNames[index];
		int topicId = -1;
		FragmentShopsArgs args = new FragmentShopsArgs(topicId, null, null, false, -1, true, "");
		this.setSelectedIndex(index);
		
		if (selectedMenuName.contentEquals("menu_plan"))
		{
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_plan));
			this.loadSecondaryFragment(selectedMenuName, null);
		}
		else if (selectedMenuName.contentEquals("menu_accommodations"))
		{
				this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_accommodations));
				_forceLoadOfSecondaryFragment = true;
				args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_accommodations)}, null, false, -1, true, this.getString(R.string.topBar_text_title_accommodations));
				this.loadSecondaryFragment(selectedMenuName, args);
			
		}
		else if (selectedMenuName.contentEquals("menu_stores"))
		{
				this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_shops));
				_forceLoadOfSecondaryFragment = true;
				args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_stores)}, null, false, ProxyUnityToEclispe.Instance().getCategoryIdStore(), true, this.getString(R.string.topBar_text_title_shops));
				this.loadSecondaryFragment(selectedMenuName, args);
		}
		else if (selectedMenuName.contentEquals("menu_activities"))
		{
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_activities));
			_forceLoadOfSecondaryFragment = true;
			args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_activities)}, null, false, -1, true, this.getString(R.string.topBar_text_title_activities));
			this.loadSecondaryFragment(selectedMenuName, args);
		}
		else if (selectedMenuName.contentEquals("menu_parkings"))
		{
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_parkings));
			_forceLoadOfSecondaryFragment = true;
			args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_parkings)}, null, false, -1, true, this.getString(R.string.topBar_text_title_parkings));
			this.loadSecondaryFragment(selectedMenuName, args);
		}
		else if (selectedMenuName.contentEquals("menu_restaurants"))
		{
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_restaurants));
			_forceLoadOfSecondaryFragment = true;
			args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_restaurant)}, null, false, ProxyUnityToEclispe.Instance().getCategoryIdStore(), true, this.getString(R.string.topBar_text_title_restaurants));
			this.loadSecondaryFragment(selectedMenuName, args);
		}
		else if (selectedMenuName.contentEquals("menu_services"))
		{
			args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_services)}, null, false, ProxyUnityToEclispe.Instance().getCategoryIdServices(), true, this.getString(R.string.topBar_text_title_services));
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_services));
			_forceLoadOfSecondaryFragment = true;
			this.loadSecondaryFragment("menu_stores", args);
		}
		else if (selectedMenuName.contentEquals("menu_rent"))
		{
			_forceLoadOfSecondaryFragment = true;
			args = new FragmentShopsArgs(-1, new String[]{this.getString(R.string.special_topic_rent)}, null, false, ProxyUnityToEclispe.Instance().getCategoryIdStore(), true, this.getString(R.string.topBar_text_title_rent));
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_rent));
			this.loadSecondaryFragment(selectedMenuName, args);
		}
		else if (selectedMenuName.contentEquals("menu_settings"))
		{
				this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_settings));
				this.loadSecondaryFragment(selectedMenuName, null);
		}
		else
		{
			Toast.makeText(this, R.string.toast_no_items_match, Toast.LENGTH_SHORT).show();
			// The top bar is set before the page loads, and loadSecondaryFragment only overrides
			// it for the plan, the extractor or the search marker -2.
			this.updateTopbar(this.getString(R.string.topBar_text_accueil), "");
		}
	}
	private boolean _comeFromAnotherActivity;
	
	/**
	 * The boolean is passed as the args object and unboxed in the plan branch of
	 * loadSecondaryFragment.
	 */
	private void loadPlan(boolean fromShopInfo)
	{
		this.loadSecondaryFragment("menu_plan", fromShopInfo);
	}
	
	/**
	 * Any name other than FragmentMenu loads FragmentAppInfo. The very first menu load skips the
	 * flip animation. replace is used with no back stack entry, so back from app info is handled
	 * in onBackPressed.
	 */
	public void loadPrimaryFragment(String fragmentName)
	{
		boolean firstLoad = false;
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		
		if (_currentPrimaryFragment == null)
			firstLoad = true;
		
		if (fragmentName.contentEquals("FragmentMenu"))
		{
			if (!firstLoad)
				fragmentTransaction.setCustomAnimations(R.animator.app_info_flip_in_left, R.animator.app_info_flip_out_left);
			_currentPrimaryFragment = new FragmentMenu();
		}
		else
		{
			fragmentTransaction.setCustomAnimations(R.animator.app_info_flip_in_right, R.animator.app_info_flip_out_right);
			_currentPrimaryFragment = new FragmentAppInfo();
		}
			
			
		fragmentTransaction.replace(R.id.layout_menu, _currentPrimaryFragment, fragmentName);
		fragmentTransaction.commit();
	}

	/**
	 * Shows a page in the secondary container. The shop names share FragmentShops, "menu_plan"
	 * uses the single Unity fragment, and "extractor" shows the extraction progress. Any other
	 * name clears the current page and only relayouts _root, which landscape lacks. This call
	 * always resets _fromShopInfo, so only the plan branch can set it again.
	 */
	private void loadSecondaryFragment(String fragmentName, Object args)
	{
		boolean isPlan = false; 
		boolean isUpdater = false;
		boolean firstLoad = false;
		boolean needCommit = false;
		
		// The previous page is remembered so the same transaction can remove it.
		BaseFragmentPage oldFragment = _currentSecondaryFragment;
		_fromShopInfo = false;
		
		if (fragmentName.contentEquals("menu_accommodations") 
				|| fragmentName.contentEquals("menu_stores") 
				|| fragmentName.contentEquals("menu_rent")
				|| fragmentName.contentEquals("menu_restaurants")
				|| fragmentName.contentEquals("menu_activities")
				|| fragmentName.contentEquals("menu_parkings"))
		{
			FragmentShopsArgs shopArgs = null;
			_showKeyboard = false;
			
			try
			{
				// With null args, getShowKeyboard throws a NullPointerException; with args of
				// another type the cast throws. In both cases the catch leaves shopArgs null and
				// the keyboard off.
				shopArgs = (FragmentShopsArgs)args;
				_showKeyboard = shopArgs.getShowKeyboard();
			}
			catch(Exception ex)
			{
				shopArgs = null;
			}
			
			// An existing shops page is kept unless the force flag is set; its arguments are then
			// not applied.
			if (_forceLoadOfSecondaryFragment || !(_currentSecondaryFragment instanceof FragmentShops))
			{
				_currentSecondaryFragment = FragmentShops.newInstance(shopArgs);
				needCommit = true;
			}
			
		}
		else if (fragmentName.contentEquals("menu_plan"))
		{
			isPlan = true;
			boolean fromShopInfo = false;
			try
			{
				// Unboxing null or casting a non-Boolean throws, so fromShopInfo stays false and
				// the second analytics label is sent. The showDetails call with null args takes
				// this path.
				fromShopInfo = (Boolean)args;
				
				//tracker
				if (_tracker != null)
				{
					_tracker.send(new HitBuilders.EventBuilder().setCategory(this.getString(R.string.ga_category_event))
							 .setLabel(this.getString(R.string.ga_label_activity_menu_open_unity_1)).build());
				}
			}
			catch(Exception ex)
			{
				//tracker
				if (_tracker != null)
				{
					_tracker.send(new HitBuilders.EventBuilder().setCategory(this.getString(R.string.ga_category_event))
							 .setLabel(this.getString(R.string.ga_label_activity_menu_open_unity_2)).build());
				}
			}
			
			// firstLoad is only ever true here, so the Unity fragment is added once and never
			// hidden in that same transaction.
			if (_unityFragment == null)
			{
				firstLoad = true;
				_unityFragment = new FragmentUnity();
			}
			
			// If the plan is already the page no transaction is made. The itinerary button is
			// reset instead, and a pending locate request closes the menu so the plan is seen.
			if (!(_currentSecondaryFragment instanceof FragmentUnity))
				needCommit = true;
			else
			{
				((FragmentUnity)_currentSecondaryFragment).showButtonItinerary(0);
				
				//when a locate request is pending, close the menu to show the plan
				if (_root != null && _root.isOpenning())
					if (((FragmentUnity)_currentSecondaryFragment).getLocateRequestState())
						this.toggleMenu(null);
			}
			
			// The destination name becomes the back text when the plan was opened for a shop.
			if (fromShopInfo)
				this.updateTopbar(_destinationName, this.getString(R.string.topBar_text_title_plan));
			else
				if (isUpdater)
					this.updateTopbar("", this.getString(R.string.topBar_text_title_updater));
				else
					this.updateTopbar(this.getString(R.string.topBar_text_accueil), this.getString(R.string.topBar_text_title_plan));
			// Assigned after the instanceof test above, so that test saw the previous page.
			_currentSecondaryFragment = _unityFragment;
			_fromShopInfo = fromShopInfo;
			
		}
		else if (fragmentName.contentEquals("menu_settings"))
		{
			if (!(_currentSecondaryFragment instanceof FragmentSettings))
			{
				_currentSecondaryFragment = new FragmentSettings();
				needCommit = true;
			}
		}
		else if (fragmentName.contentEquals("extractor"))
		{
			// Always a new instance. isUpdater later selects the updater title, which makes
			// updateTopbar hide all three navigation controls.
			_currentSecondaryFragment = new FragmentExtractor();
			
			if (_root != null && _root.isOpen())
				this.toogleMenu();
			
			isUpdater = true;
			needCommit = true;
		}
		else
			_currentSecondaryFragment = null;
			
		// Commits only when a page object changed. A reused shops page, an already shown plan or
		// an unknown name leads to no transaction.
		if (needCommit && _currentSecondaryFragment != null)
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
			
			// The Unity fragment is hidden, not removed, so it is left out here.
			if (oldFragment != null && !(oldFragment instanceof FragmentUnity))
			{
				fragmentTransaction.remove(oldFragment);	
			}
			
			if (firstLoad)
			{
				fragmentTransaction.add(R.id.frame_menu_fragmentContainer, _currentSecondaryFragment, fragmentName);
			}
			else
			{
				// _currentSecondaryFragment is already the new non-Unity page at this point, so
				// setUnityGamePause(true) takes effect before Unity is stopped and hidden.
				if (!isPlan)
				{
					//the plan is kept alive but hidden while another fragment is shown
					this.setUnityGamePause(true);
					if (_isUnityReady)
						_unityFragment.onStop();

								
					if (_unityFragment != null)
						fragmentTransaction.hide(_unityFragment);

					fragmentTransaction.add(R.id.frame_menu_fragmentContainer, _currentSecondaryFragment, fragmentName);
				}
				else
				{
					if (_isUnityReady)
						_unityFragment.onResume();
						
					// Here _currentSecondaryFragment is already the Unity fragment, so this call
					// does nothing; toggleMenu unpauses Unity when the menu closes.
					this.setUnityGamePause(false);
					
					if (_unityFragment != null)
						fragmentTransaction.show(_unityFragment);
					
				}
			}
			// Each committed page is pushed under its own name.
			fragmentTransaction.addToBackStack(fragmentName);
			fragmentTransaction.commit();

			if (_fromShopInfo)
				this.updateTopbar(_destinationName, this.getString(R.string.topBar_text_title_plan));
			else
				if (isUpdater)
					this.updateTopbar("", this.getString(R.string.topBar_text_title_updater));
				else
				{
					// -2 is the search marker set by toggleToShop, which switches the title to the
					// search title.
					if (args != null && args instanceof FragmentShopsArgs && ((FragmentShopsArgs)args).getCategorieId() == -2)
					{
						this.updateTopbar("", this.getString(R.string.topBar_text_title_search));
					}
				}
		}
		else if (_root != null)
		{
			_root.invalidate();
			_root.requestLayout();
		}
		
		_forceLoadOfSecondaryFragment = false;
		_isTopBarTitleSet = false;
	}
	
	/**
	 * null becomes an empty string and both texts are parsed as HTML. Only the updater title hides
	 * the back and home buttons and the back label; any other title shows all three.
	 */
	private void updateTopbar(String backButtonText, String titleText)
	{
		
		if (backButtonText == null)
			backButtonText = "";
		if (titleText == null)
			titleText = "";
		_textViewButtonBack.setText(Html.fromHtml(backButtonText));
		_textViewTopBarTitle.setText(Html.fromHtml(titleText));
		_isTopBarTitleSet = true;
				
		if (titleText.contentEquals(this.getString(R.string.topBar_text_title_updater)))
		{
			_buttonBack.setVisibility(View.GONE);
			_buttonHome.setVisibility(View.GONE);
			_textViewButtonBack.setVisibility(View.GONE);
		}
		else
		{
			_buttonBack.setVisibility(View.VISIBLE);
			_buttonHome.setVisibility(View.VISIBLE);
			_textViewButtonBack.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Acts only once Unity is ready and only while the current page is not the plan.
	 */
	private void setUnityGamePause(boolean pause)
	{
		if (_isUnityReady && !(_currentSecondaryFragment instanceof FragmentUnity))
			((FragmentUnity)_unityFragment).setPause(pause);
	}
	
	/**
	 * mUnityPlayer is inherited from UnityPlayerFragmentActivity.
	 */
	public UnityPlayer getUnityPlayer() 
	{
		return mUnityPlayer;
	}
	/**
	 * Called once Unity is up. It sets the floors, marks Unity ready, pauses it when another page
	 * is shown, then queues the map, home images, news and shops updates on the UI thread.
	 */
	public void Launch() 
	{
		if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
		{
			// Floor items are parsed from the building JSON held by the proxy and handed to the
			// plan before it launches.
			JsonBuildingParser parser = new JsonBuildingParser();
			((FragmentUnity)_unityFragment).setFloorSettings(parser.getFloorItems(ProxyUnityToEclispe.Instance().GetBuildingJsonRaw()));
			((FragmentUnity)_unityFragment).Launch();
			_isUnityReady = true;

			// The plan may not be the current page, and setUnityGamePause only pauses in that
			// case.
			this.setUnityGamePause(true);

			try
			{
				// The queue is filled and its first update started on the UI thread;
				// onUpdaterFinish then pops each entry and launches the next.
				this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_updateQueue.add(UpdateType.MAP);
						_updateQueue.add(UpdateType.HOME_IMAGE);
						_updateQueue.add(UpdateType.NEWS);
						_updateQueue.add(UpdateType.SHOPS);
						_updaterManager.launchUpdater(_updateQueue.get(0));
					}
				});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Start and end ids from the last intent, with -1 meaning none. An end id other than -1
	 * selects an itinerary rather than a single locate.
	 */
	private int _requestedDestinationStartId = -1;
	private int _requestedDestinationEndId = -1;
	private int _getRestaurantTopicIdTries = 30;
	private Tracker _tracker;
	/**
	 * Updated by onDestinationSelected and read through getLastSelectedDestinationId.
	 */
	private int _lastDestinationIdSelected = -1;

	/**
	 * The first matching key decides the branch: destinationId, goHome, goShopsAz, then
	 * activityType. Setting _comeFromAnotherActivity makes the next onResume skip the
	 * advertisement. Any exception is printed and the intent is dropped.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		_requestedDestinationStartId = -1;
		_requestedDestinationEndId  = -1;
		_comeFromAnotherActivity = true;
		
		try
		{
			FragmentShopsArgs args = null;
			Bundle extras;
			extras = intent.getExtras();
			if (extras != null)
				if (extras.containsKey("destinationId"))// for itinerary
				{
					_requestedDestinationStartId = extras.getInt("destinationId", -1);
					_topicId = extras.getInt("topicId", _topicId);
					_lastIncludeTopicsFilter = extras.getStringArray("topicIncludeFilter");
					_lastExcludeTopicsFilter = extras.getStringArray("topicExcludeFilter");
					_categorieId = extras.getInt("categorieId", -1);
					_lastTitle = extras.getString("title");
					_requestedDestinationEndId = extras.getInt("destinationIdEnd", -1);
					String destinationName = extras.getString("destinationName", "");
					// With an end id, an itinerary is shown on the plan without shop-info back
					// behaviour. Otherwise the plan opens in shop-info mode and the destination is
					// stored for the back button and the title.
					if (_requestedDestinationEndId != -1)
						loadPlan(false);
					else
					{
						loadPlan(true);
						setCurrentDestinationId(_requestedDestinationStartId, destinationName);
					}
						
					// onLocateRequest loads the plan again and, if Unity is not ready yet, keeps
					// retrying.
					onLocateRequest();
				}
				else if (extras.containsKey("goHome"))
					{
						if (extras.getBoolean("goHome"))
						{
							// isOpen is always true in landscape, so this and the goShopsAz branch
							// change nothing there.
							if(! isOpen())
								toogleMenu();
						}
						
					}
					else if (extras.containsKey("goShopsAz"))
					{
						int topicId = extras.getInt("topicId", -1);
						int categorieId = extras.getInt("categorieId", -1);
						String[] topicIncludeFilter = extras.getStringArray("topicIncludeFilter");
						String[] topicExcludeFilter = extras.getStringArray("topicExcludeFilter");
						String title = extras.getString("title", "");
						
						if (extras.getBoolean("goShopsAz"))
						{
							if(! isOpen())
							{
								args = new FragmentShopsArgs(topicId, topicIncludeFilter, topicExcludeFilter, false, categorieId, true, title);
								this.loadSecondaryFragment("menu_stores", args);
								updateTopbar(this.getString(R.string.topBar_text_accueil), title);
							}
						}
					}
					else if (extras.containsKey("activityType"))
					{
						ActivitiesList activityEnum;
						
						try
						{
							// valueOf throws for a null or unknown name, which the catch turns
							// into None.
							activityEnum = ActivitiesList.valueOf(extras.getString("activityType"));
						}
						catch(Exception ex)
						{
							activityEnum = ActivitiesList.None;
						}
						
						switch(activityEnum)
						{
							case Promo:
								break;
								
							case News:
								break;
								
							case ShopInfo:
								break;
								
							case None:
								break;
						}
					}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * There are three cases. With an end id it draws an itinerary from start to end; with only a
	 * start id it selects and locates that destination; with neither it sets the default floor.
	 * Before Unity is ready it reposts itself every 150 ms and reads the ids again on each run, so
	 * a newer intent replaces an older pending request.
	 */
	public void onLocateRequest() 
	{
		if (_isUnityReady && _requestedDestinationStartId >= 0)
		{
			if (_requestedDestinationEndId != -1)//Itinerary
			{
				loadPlan(false);
				if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
					((FragmentUnity)_unityFragment).setLocateRequestState(true);

				ProxyUnityToEclispe.Instance().SelectDestination(_requestedDestinationEndId, false);
				// The end id is passed first and the start id second, then the route is requested
				// in the language from Setting.
				ProxyUnityToEclispe.Instance().SetItinirary(_requestedDestinationEndId, _requestedDestinationStartId, 5);
				ProxyUnityToEclispe.Instance().RequestItinerary(Setting.getInstance().getLangId());
				if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
					((FragmentUnity)_unityFragment).displayItineraryText(_requestedDestinationStartId, _requestedDestinationEndId);
				// The back label is reset because loadPlan(false) does not show a destination
				// name.
				_textViewButtonBack.setText(this.getString(R.string.topBar_text_accueil));
			}
			else//Locate the destination
			{
				loadPlan(true);
				if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
					((FragmentUnity)_unityFragment).setLocateRequestState(true);
				
				//Select the destination and locate it
				ProxyUnityToEclispe.Instance().SelectDestination(_requestedDestinationStartId, true);
			}
		}
		else if (_isUnityReady && _requestedDestinationStartId <= -1)
		{
			//Set default localisation system
			if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
				((FragmentUnity)_unityFragment).setLocalizationOnDefaultFloor();
		}
		else if (!_isUnityReady)
		{
			//retry until unity is ready
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() 
		    {
		          @Override
		          public void run()
		          {
		        	  onLocateRequest();
		          }
		    }, 150); 
		}
	}
	
	/**
	 * A set-up info table means a downloaded map is waiting. With extract true the unzip starts
	 * while the database is still open. The result is true in that case whether or not extraction
	 * was asked for.
	 */
	private boolean checkForNewMap(boolean extract)
	{
		boolean newMapIsReady = false;
		BddMap bdd = new BddMap(getApplicationContext());
		bdd.open(true);
		if (bdd.isInfoTableIsSetUp())
		{
			newMapIsReady = true;
			if (extract)
				extractMapAndSaveToBdd(bdd.getLastMapPath());
		}
		bdd.close();
		
		return newMapIsReady;
	}
	
	/**
	 * The archive is unzipped into the mapFolderName folder on external storage. The callbacks
	 * below post UI work with runOnUiThread and may run off the UI thread.
	 */
	public void extractMapAndSaveToBdd(String filePath)
    {
        String destinationFolder = Environment.getExternalStorageDirectory().getAbsolutePath()	+ File.separatorChar + this.getString(R.string.mapFolderName) + File.separatorChar;

        UnZipManager unziper = new UnZipManager(filePath, destinationFolder, new IZipCommunicator()
        {
        	// The last percentage reported, so the UI is only updated when the whole-number
        	// percent changes.
        	long _currentStep = 0;
        	
			@Override
			public void onZipStart(String filename, String destination, boolean isCompressing) 
			{
				final String filenameFinal = filename;
				final String destinationFinal = destination;
				ActivityMenu.this.runOnUiThread(new Runnable()
	      		{
					@Override
					public void run()
					{
						ActivityMenu.this.onExtractStart(filenameFinal, destinationFinal);
			            _isExtractingMap = true;
					}
	      		});
			}

			@Override
			public void onZipProgress(String filename, String destination, boolean isCompressing, long currentStep, long numberOfStep)
			{
				// For example, numberOfStep 400 and currentStep 150 give a ratio of 0.25 and a
				// progress of 37.5, reported as 37. This means at most about a hundred UI posts
				// per archive.
				final float ratio = 100.0f / numberOfStep;
				final float progress =  currentStep * ratio;
				long percent = (long) progress;
				if (_currentStep != percent) 
				{
					_currentStep = percent;
					ActivityMenu.this.onExtractProgress(_currentStep, 100);
				}
			}

			@Override
			public void onZipFinish(String filename, String destination, boolean isCompressing, String error)
			{
				
				//update the database Shopversions date
				
				if (error != null && error.isEmpty()) 
				{
					BddMap bddMap = new BddMap(getApplicationContext());
					bddMap.open(false);
					long date = bddMap.getLastMapDate();
					bddMap.deleteAll();
					if (date != -1)
					{
						BddVersions bddVersion = new BddVersions(getApplicationContext());
						bddVersion.open(false);
						bddVersion.load();
						bddVersion.setShopsVersion(date);
						bddVersion.close();
					}
					bddMap.delete("map_info", null, null);
					bddMap.close();
				}
				
				
				//delete the downloaded file, kept after a failed extraction for the next start
				try
				{
					File file = new File(filename);
					if(error != null && error.isEmpty() && file.exists())
				      file.delete ();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Cleared on the calling thread before onExtractFinish is posted.
				ActivityMenu.this._isExtractingMap = false;
				final String filenameFinal = filename;
				final String destinationFinal = destination;
				ActivityMenu.this.runOnUiThread(new Runnable()
	      		{
					@Override
					public void run()
					{
						ActivityMenu.this.onExtractFinish(filenameFinal, destinationFinal);
					}
	      		});
			}

			
        });
        unziper.unzip();
    }
	
	/**
	 * Only the notification dialog's OK starts the push handler; other names are ignored.
	 */
	@Override
	public void onDialogResultOk(String name) 
	{
		if (name.contentEquals("notification"))
		{
			this.initializeNotificationPush();
		}
	}
	@Override
	public void onDialogResultCancel(String name) 
	{
		if (name.contentEquals("notification"))
		{
			
		}
	}
	private void initializeNotificationPush() 
	{
		// The handler is kept in a field for the life of the activity.
		_notificationManager = new NotificationPushHandler(this);
		
	}
	
	/**
	 * Acts only while a shops page is current and targets its search EditText.
	 */
	private void toogleKeyboard(boolean show)
	{
		if (_currentSecondaryFragment != null && _currentSecondaryFragment instanceof FragmentShops)
		{
			EditText view = ((FragmentShops)_currentSecondaryFragment).getEditTextView();
			if (show)
				KeyboardHandler.Instance().toogleKeyboard(getApplicationContext(), view, KeyboardState.SHOW);
			else
				KeyboardHandler.Instance().toogleKeyboard(getApplicationContext(), view, KeyboardState.HIDE);
		}
	}
	public int getLastSelectedDestinationId() {
		return _lastDestinationIdSelected;
	}

	@Override
	public void onDestinationSelected(int destinationId)
	{
		_lastDestinationIdSelected = destinationId;
	}

	/**
	 * Floor changes are passed on to the plan fragment by icon name.
	 */
	@Override
	public void onChangeFloor(String iconName)
	{
		if (_unityFragment != null && _unityFragment instanceof FragmentUnity)
			((FragmentUnity)_unityFragment).onChangeFloor(iconName);
	}
}
