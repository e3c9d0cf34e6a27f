/*
 * Shows the detail screen for one map destination (shop), read from the local map database using
 * the destinationId extra: title, address, mail, an optional phone button and an optional photo.
 * Opening plays a pop-in from the screen point given in the "left"/"top" extras. Every exit (back,
 * home, plan) first stores the next screen in _intent and starts an exit animation;
 * onAnimationFinish then launches that intent and finishes. The photo is cached in a per-shop
 * folder on external storage, next to a version.json holding the shop's modified date; it is
 * downloaded again when that version is older or the image is absent.
 */
package com.dorbevia.sollavo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.animations.AnimPop;
import com.dorbevia.sollavo.animations.AnimSlide;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddShops;
import com.dorbevia.sollavo.interfaces.IAnimationCommunicator;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;
import com.dorbevia.sollavo.model.DestinationFullItem;
import com.dorbevia.sollavo.net.DownloaderFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives animation callbacks so navigation can wait until the exit animation has ended.
 */
public class ActivityShopInfo extends Activity implements IAnimationCommunicator{
	
	// ------------------------------ //
	// 			Variables    		  //
	// ------------------------------ //
	private int _destinationId, _topicId, _categorieId;
	/**
	 * Overrides the back-button label when non-empty, and is passed back to ActivityMenu
	 * unchanged.
	 */
	private String _title;
	
	/**
	 * Set only by the plan button; it makes finishActivity slide the layout out instead of popping
	 * it out.
	 */
	private boolean _playSlideAnim;
	private View _layoutRoot;
	
	/**
	 * Pending navigation target, started by onAnimationFinish once the exit animation ends; if it
	 * is null, the activity just finishes. It holds whichever intent was assigned last, including
	 * the dial intent from the phone button.
	 */
	private Intent _intent;
	
	private TextView _textViewButtonBackText, _textViewTitle, _textViewDestinationName, _textViewAddress, _textViewPhone, _textViewMail, _textViewDescribe, _textViewPlanLabel, _textViewPhoneCall;
		
	private Button _layoutButtonPlan, _buttonBack, _buttonPhone;
	private FrameLayout _buttonHome;
	
	private ImageView _imageViewPhoto;
	
	private ProgressBar _progressBarImage;
	
	private DestinationFullItem _destination;
	
	/**
	 * Screen coordinates from the "top" and "left" extras (-1 when absent), used as the origin of
	 * both pop-in and pop-out.
	 */
	private int _viewTop;
	private int _viewLeft;
	/**
	 * _comeFromPlan makes back just animate out with no new intent. _comeFromPlanButIsNotPlan
	 * makes back jump straight to the shop list without an exit animation.
	 */
	private boolean _comeFromPlan, _comeFromPlanButIsNotPlan;
	
	private AnimSlide _animSlideHandler;
	private AnimPop _animPopHandler;
	
	/**
	 * Topic filters are only carried through, to the ActivityMenu intents built on exit.
	 */
	private String[] _includeTopicsFilter;
	private String[] _excludeTopicsFilter;
	
	private String _phoneNumberText;
	
	private BddMap _bddMap;
	/**
	 * Stays -1 unless the database lookup succeeds; loadPicture does nothing for a negative id,
	 * and the value also names the shop's cache folder.
	 */
	private int _destinationNid;
	
	/**
	 * Left null when the application's analytics helper cannot supply one; every send is guarded
	 * by a null check.
	 */
	private Tracker _tracker;
	
	// ------------------------------ //
	// 				Links 			  //
	// ------------------------------ //
	@Override
	protected void onStart() {
		super.onStart();
		if(_tracker != null){
			_tracker.send(new HitBuilders.EventBuilder()
	        .setCategory(this.getString(R.string.ga_category_start_activity))
	        .setLabel(this.getString(R.string.ga_activity_shop_info_name))
	        .build());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(_tracker != null){
			_tracker.send(new HitBuilders.EventBuilder()
	        .setCategory(this.getString(R.string.ga_category_stop_activity))
	        .setLabel(this.getString(R.string.ga_activity_shop_info_name))
	        .build());
		}
	}
			
	// ------------------------------ //
	// 			On create 	 		  //
	// ------------------------------ //
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_info);
		
		_tracker = null;
    	// The cast or getTracker may throw; the catch keeps the screen usable without analytics.
    	try {
    		_tracker = ((GoogleAnalyticsHelper)getApplication()).getTracker();
	    	_tracker.setScreenName(getString(R.string.ga_activity_shop_info_name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// ------------------------------ //
		// 		  Initialize values  	  //
		// ------------------------------ //
		_layoutRoot = findViewById(R.id.layout_shop_info);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The launching intent must carry extras. Each read below has a default, so a missing key
		// gives -1, false or "" instead of failing.
		Bundle bundle = getIntent().getExtras();// Get who call this activity
		
		_destinationId = bundle.getInt("destinationId",-1);
		_topicId = bundle.getInt("topicId", -1);
		_categorieId = bundle.getInt("categorieId",-1);
		_title = bundle.getString("title","");
		
		// Analytics label that grows through onCreate: the open-from text, then the origin suffix,
		// then the shop details, and is sent once below.
		String labelAction = this.getString(R.string.ga_label_shop_info_open_from);
		
		_viewLeft = bundle.getInt("left",-1);
		_viewTop = bundle.getInt("top",-1);
		_comeFromPlan = bundle.getBoolean("comeFromPlan", false);
		// The key really starts with an underscore, so the sender must use that exact spelling.
		_comeFromPlanButIsNotPlan = bundle.getBoolean("_comeFromPlanButIsNotPlan", false);
		_includeTopicsFilter = bundle.getStringArray("topicIncludeFilter");
		_excludeTopicsFilter = bundle.getStringArray("topicExcludeFilter");
				
		// ------------------------------ //
		// 		  Initialize Graphic  	  //
		// ------------------------------ //
		_imageViewPhoto = (ImageView)findViewById(R.id.imageView_shopInfo_image);
		_progressBarImage = (ProgressBar)findViewById(R.id.progressBar_shopInfo_image);
		
		_textViewPhone = (TextView)findViewById(R.id.textView_shopInfo_phoneNumber);
		_textViewDescribe = (TextView)findViewById(R.id.textView_shopInfo_describe);
		
		_textViewTitle = (TextView)findViewById(R.id.shopInfoTitle);
		_textViewDestinationName = (TextView)findViewById(R.id.textView_shopInfo_destination_name);
		_textViewAddress = (TextView)findViewById(R.id.textView_shopInfo_district);
		_textViewMail = (TextView)findViewById(R.id.textView_shopInfo_mail);

		_buttonPhone = (Button)findViewById(R.id.shopInfo_button_phoneNumber);
		_textViewPhoneCall = (TextView)findViewById(R.id.shopInfo_label_phoneCall);
		
		// ------------------------------ //
		// 			Localize area 		  //
		// ------------------------------ //
		_layoutButtonPlan = (Button)findViewById(R.id.button_shopInfo_plan);
		
		_layoutButtonPlan.setOnClickListener(onClickOnButton);
		
		_textViewPlanLabel = (TextView)findViewById(R.id.textView_shopInfo_localize);
				
		_buttonBack = (Button)findViewById(R.id.shopInfo_button_back);
		_buttonBack.setOnClickListener(onClickOnButton);
		
		_textViewButtonBackText = (TextView)findViewById(R.id.shopInfo_button_back_text);
		_textViewButtonBackText.setOnClickListener(onClickOnButton);
		
		// Back-label precedence: services category first, then restaurant topic, then coming from
		// the plan. Only the plan branch and the final else add an origin suffix to labelAction,
		// so a services shop opened from the plan logs no origin.
		if (_categorieId == ProxyUnityToEclispe.Instance().getCategoryIdServices() ){
			_textViewButtonBackText.setText(getString(R.string.topBar_text_title_services));
		}else if (_topicId == ProxyUnityToEclispe.Instance().getTopicIdRestaurant()){
			_textViewButtonBackText.setText(getString(R.string.topBar_text_title_restaurants));
		}else if (_comeFromPlan){
			_textViewButtonBackText.setText(getString(R.string.topBar_text_title_plan));
			labelAction += getString(R.string.ga_label_shop_info_open_from_map);
		}else{
			labelAction += getString(R.string.ga_label_shop_info_open_from_shop_list);
		}
		
		// A non-empty title replaces whichever label was picked above.
		if (_title != null && _title.length() > 0){
			_textViewButtonBackText.setText(_title);
		}
		
		
		_buttonHome = (FrameLayout)findViewById(R.id.shopInfo_button_home);
		_buttonHome.setOnClickListener(onClickOnButton);
	
		// ------------------------------ //
		// 			Get Shop info  		  //
		// ------------------------------ //
		_bddMap = new BddMap(getApplicationContext());
		// The database stays open only for the query and the id lookup. If the JSON parse throws,
		// _destination is null, the fields keep their layout defaults, and _destinationNid stays
		// -1, so no photo loads.
		_bddMap.open(true);
		try {
			_destinationNid = -1;
			// For example, destination 42 gives the clause "destination_id=42".
			String whereClause = String.format("%s=%d","destination_id",_destinationId);
			_destination = new DestinationFullItem(_bddMap.query("map_destinations", whereClause));
			_destinationNid = _bddMap.getNidFromId(_destinationId);
		} catch (JSONException e) {
			_destination = null;
			e.printStackTrace();
		}
		_bddMap.close();
		
		if (_destination != null){
			labelAction += String.format(getString(R.string.ga_label_shop_info_details), _destination.getName(),Html.fromHtml(_destination.getTranslation().toString()));
			// Fill in the Layout
			_textViewTitle.setText(Html.fromHtml(_destination.getTranslation()));
			_textViewDestinationName.setText(Html.fromHtml(_destination.getTranslation()));
			_textViewAddress.setText(Html.fromHtml(_destination.getAddress()));
			_textViewMail.setText(Html.fromHtml(_destination.getEmail()));
			
			_phoneNumberText = _destination.getPhoneNumber();
			// The phone button and its label are shown only for a non-empty number; otherwise they
			// are removed from layout with GONE and get no click listener.
			if(_phoneNumberText != null && _phoneNumberText.length() > 0){
				_buttonPhone.setVisibility(View.VISIBLE);
				_textViewPhoneCall.setVisibility(View.VISIBLE);
				_textViewPhone.setText(getString(R.string.shopInfo_text_phoneNumber) + "\n" + _phoneNumberText);
				_buttonPhone.setOnClickListener(onClickOnButton);
			}else{
				_buttonPhone.setVisibility(View.GONE);
				_textViewPhoneCall.setVisibility(View.GONE);
			}
			
			// An empty or null image URL skips loadPicture completely.
			if (_destination.getUrlImage() != null && _destination.getUrlImage().length() > 0){
				loadPicture(this._destinationNid, _destination.getUrlImage());
			}
		}
		
		if(_tracker != null){
			_tracker.send(new HitBuilders.EventBuilder()
	        .setCategory(this.getString(R.string.ga_category_event))
	        .setLabel(labelAction)
	        .build());
		}
		
		_animSlideHandler = new AnimSlide(this, _layoutRoot);
		_animPopHandler = new AnimPop(this, _layoutRoot);
		
		// Starts false so any exit other than the plan button uses pop-out.
		_playSlideAnim = false;
		
		// If it is not comming from screen rotation
        if (savedInstanceState == null){
        	// then animated pop in the opening
        	ViewTreeObserver vto = _layoutRoot.getViewTreeObserver(); 
        	// Waits until the first layout pass so the root view has its size before popIn runs.
        	// The listener removes itself so the animation plays once. It is registered only when
        	// savedInstanceState is null, so a rotation does not replay it.
        	vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 

        		@Override 
        		public boolean onPreDraw() { 
        			_layoutRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        			_animPopHandler.popIn(_viewLeft,_viewTop);
        			return true; 
        		} 
        	}); 
        	        	
        }
        
	}
	
	// ------------------------------ //
	// 			Listener	  		  //
	// ------------------------------ //		
	private View.OnClickListener onClickOnButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.shopInfo_button_back:
			case R.id.shopInfo_button_back_text:
				// From the plan, back carries no new intent (unless an earlier one is still
				// stored), so the animation finish only closes this screen.
				if(_comeFromPlan){
					finishActivity();
				}else{
					_intent = new Intent(ActivityShopInfo.this, ActivityMenu.class);
					_intent.putExtra("goShopsAz", true);
					_intent.putExtra("topicId", _topicId);
					_intent.putExtra("title",_title);
					_intent.putExtra("topicIncludeFilter",_includeTopicsFilter);
					_intent.putExtra("topicExcludeFilter",_excludeTopicsFilter);
					_intent.putExtra("categorieId", _categorieId);
					// Starts the shop list at once and finishes with no exit animation and no
					// system transition; otherwise the list opens after the pop-out finishes.
					if (_comeFromPlanButIsNotPlan){
						startActivity(_intent);
						ActivityShopInfo.this.finish();
						ActivityShopInfo.this.overridePendingTransition(0, 0);
					}else{
						finishActivity();
					}
				}
				break;
			
			// The goHome intent is started by onAnimationFinish after the pop-out.
			case R.id.shopInfo_button_home:
				_intent = new Intent(ActivityShopInfo.this, ActivityMenu.class);
				_intent.putExtra("goHome", true);
				finishActivity();
				break;
			
			case R.id.shopInfo_button_phoneNumber:
				// if dialing pad don't work, just call
				_intent = new Intent(Intent.ACTION_DIAL);
				_intent.setData(Uri.parse("tel:"+_phoneNumberText.trim()));
				try{
					startActivity(_intent);
				}catch(Exception e){
					e.printStackTrace();
					try{
						_intent = new Intent(Intent.ACTION_CALL);
						_intent.setData(Uri.parse("tel:"+_phoneNumberText.trim()));
						startActivity(_intent);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				break;
			
			case R.id.button_shopInfo_plan:
				// Setting the flag first means a later finishActivity also slides rather than
				// pops. ActivityMenu receives the destination id and translated name so it can
				// show this place.
				_playSlideAnim = true;
				_intent = new Intent(ActivityShopInfo.this, ActivityMenu.class);
				_intent.putExtra("destinationId", _destinationId);
				_intent.putExtra("topicId", _topicId);
				_intent.putExtra("title",_title);
				_intent.putExtra("topicIncludeFilter",_includeTopicsFilter);
				_intent.putExtra("topicExcludeFilter",_excludeTopicsFilter);
				_intent.putExtra("categorieId", _categorieId);
				if(_destination != null) _intent.putExtra("destinationName",_destination.getTranslation());
								
				_animSlideHandler.sideSlide(0, _layoutRoot.getWidth());
				
				break;
			}
			
		}
	};
		
	// ------------------------------ //
	// 			Android 	  		  //
	// ------------------------------ //
	
	
	@Override
	public void onBackPressed(){
		// Same as the on-screen back button, except there is no shortcut for
		// _comeFromPlanButIsNotPlan: the shop-list intent always waits for the exit animation.
		if(_comeFromPlan){
			finishActivity();
		}else{
			_intent = new Intent(ActivityShopInfo.this, ActivityMenu.class);
			_intent.putExtra("goShopsAz", true);
			_intent.putExtra("topicId", _topicId);
			_intent.putExtra("title",_title);
			_intent.putExtra("topicIncludeFilter",_includeTopicsFilter);
			_intent.putExtra("topicExcludeFilter",_excludeTopicsFilter);
			_intent.putExtra("categorieId", _categorieId);
			finishActivity();
		}
	}
	
	/**
	 * Only starts the exit animation; the intent launch and finish happen in onAnimationFinish.
	 */
	private void finishActivity(){
		if (_playSlideAnim) {
			_animSlideHandler.sideSlide(0, _layoutRoot.getWidth());
		} else {
			_animPopHandler.popOut(_viewLeft, _viewTop);
		}
		
	}

	@Override
	public void onAnimationStart(String animationId, long delay) {
	}

	@Override
	public void onAnimationFinish(String animationId, long animationLength) {

		// Only the pop-out and "sideSlideOut" ids end the screen; any other finished animation,
		// such as the pop-in, is ignored.
		if(animationId.contentEquals(AnimPop.AnimPopOutName) || animationId.contentEquals("sideSlideOut")){
			if (_intent != null){
				startActivity(_intent);
			}
			ActivityShopInfo.this.finish();
			// A zero-duration transition, because the custom exit animation has already played.
			ActivityShopInfo.this.overridePendingTransition(0, 0);

		}
	}

		/**
	 * Load the picture
	 */
	private void loadPicture(final int shopId, String imageUrl) {
		// A negative id means the destination lookup failed, so there is no folder to use.
		if (shopId < 0) return;

		// Get the destination image if we need to download it
		ArrayList<String> imagesUrl = new ArrayList<String>();
		ArrayList<String> imagesName = new ArrayList<String>();
		String filename = null;
		String fullpath = null;
		boolean imageExist = false;
			try {
				// Check if we need to run a Download
				fullpath = String.format("%s/%s/%d/",Environment.getExternalStorageDirectory(),getString(R.string.externalStorage_shopsPath),shopId);
				final String finalFolder = fullpath;
				
				// Check if the folder is created, if not -> create it
				final File imageFile = new File(fullpath);
				if (!imageFile.exists()) {
					imageFile.mkdirs();
				}
				
				BddShops bddShops = new BddShops(this.getApplicationContext());
				bddShops.open(true);
				// The shop's modified date from the database is the version the cached image must
				// reach.
				long versionFromBdd = bddShops.getModifiedDate(shopId);
					
				if (!imageUrl.isEmpty()) {
					imagesUrl.add(imageUrl);
					// The local file name comes from the URL, so a changed URL with a new name is
					// treated as not yet downloaded.
					filename = FileHelper.getFilenameFromUrl(imageUrl);
					// Add the file name
					imagesName.add(filename);
					// Get the full path of the file
					File file = new File(fullpath + filename);
					if (file.exists()) {
						imageExist = true;
					}
				}
				bddShops.close(); // Close again before calling check

				// Check if the version is correct, and the file exist
				long versionFromFile = checkPictureFile(shopId,versionFromBdd);
				if ((versionFromFile >= versionFromBdd && imageExist) || imagesUrl.size() <= 0) {
					if (imagesName != null && imagesName.size() > 0){
						FileInputStream inPhoto = new FileInputStream(fullpath + imagesName.get(0));
						_imageViewPhoto.setImageBitmap(BitmapFactory.decodeStream(inPhoto));
						inPhoto.close();
					}
				}else{
					if (versionFromFile >= versionFromBdd && imageExist) {
						imagesUrl.remove(0);
					}
					// We have to get the picture!
					DownloaderFiles downloader = new DownloaderFiles(
						imagesUrl,
						new IDownloaderCommunicator() {
							// Index of the file being downloaded: it starts at -1, so the first
							// onFileStart makes it 0, matching positions in imagesName.
							int countFile = -1;
							// Holds at most two downloaded paths. onFileFinish fills a slot only
							// when the index fits both this array and imagesName.
							String[] imagePaths = new String[2];
							
							@Override
							public void onProgress(int downloadedSize, int totalSize) {
							}

							@Override
							public void onGetFileCount(int fileCount) {
							}
							
							@Override
							public void onFileStart(String filePath, String fileUrl, String language) {
								countFile++;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if(countFile == 1){
											_progressBarImage.setVisibility(View.VISIBLE);
										}
										
									}
									
								});
							}
							
							@Override
							public void onFileFinish(String filePath, String fileUrl, String language) {
								// Set the path to display the images
								if (imagesName != null && countFile > -1 && imagesName.size() > countFile && imagePaths.length > countFile ){
									imagePaths[countFile] = String.format("%s/%s",finalFolder,imagesName.get(countFile));
								}
							}
							
							@Override
							public void onSuccess(String filePath, String fileUrl, String language, String error) {
								// An empty error string counts as success: the first downloaded
								// image is shown, and version.json is rewritten with the database
								// date so the next visit uses the cache.
								if (error.isEmpty()) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (imagePaths != null) {
												if(imagePaths.length > 1){
													try{
														FileInputStream inPhoto = new FileInputStream(imagePaths[0]);
														_imageViewPhoto.setImageBitmap(BitmapFactory.decodeStream(inPhoto));
														inPhoto.close();
													}catch (Exception e) {
														e.printStackTrace();
													}
												}
												String path = String.format("%s/%s/%d/version.json",Environment.getExternalStorageDirectory(),getString(R.string.externalStorage_shopsPath),shopId);
												createVersionFile(path, versionFromBdd);
											}
										}
									});
								}
								
								// The progress bar is hidden whether or not the download reported
								// an error.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										_progressBarImage.setVisibility(View.GONE);
									}
								});
							}					
						},
						getApplicationContext(),
						getString(R.string.internalStorage_shopsTempPath),
						finalFolder,
						"");
					downloader.setFromExternal(true);
					downloader.start();
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns the version the cache can be trusted for. A missing version.json is created with 0
	 * and 0 is returned. A stored version below the database date wipes and recreates the folder,
	 * resets the file to 0, and still returns the old stored value. A stored version at or above
	 * the database date returns the database date. A file without "version", or a read or parse
	 * error, returns 0.
	 */
	private long checkPictureFile(int shopId, long versionFromBdd) {
		long version = 0;
		// Check if the folder is created, if not -> create it
		String fullpath = String.format("%s/%s/%d/", Environment.getExternalStorageDirectory(),getString(R.string.externalStorage_shopsPath),shopId);
		// Check if the folder is created, if not -> create it
		File imageFile = new File(fullpath);
		if (!imageFile.exists()) {
			imageFile.mkdirs();
		}
		fullpath += "version.json";

		File versionFile = new File(fullpath);
		if (versionFile.exists()) {
			try {
				FileInputStream stream = new FileInputStream(versionFile);
				JsonParserBase parser = new JsonParserBase(stream) {
				};
				JSONObject jsonObj = parser.getJsonObject();
				if (jsonObj.has("version") == true) {
					version = Long.parseLong(jsonObj.getString("version"));
					// A stale cache discards every file in the shop folder, so the image check
					// done earlier by loadPicture still reflects the state before this deletion.
					if (version < versionFromBdd) {
						// Delete directory
						FileHelper.deleteDirectory(versionFile.getParent());
						// Recreate directory
						new File(versionFile.getParent()).mkdirs();
						// Create a new version file
						createVersionFile(fullpath, 0);
					} else {
						// Returning the database date, not the larger stored value, keeps the
						// later comparison an exact match.
						version = versionFromBdd;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Writing 0 here means the next comparison treats the folder as out of date until a
			// download succeeds.
			createVersionFile(fullpath, 0);
		}

		return version;
	}

	/**
	 * Writes the text "{version: N}" with an unquoted key, overwriting any earlier file. Failures
	 * are only logged, so a missing file simply leads to another download next time.
	 */
	private void createVersionFile(String fullpath, long version){
		FileOutputStream fos = null;
		try{
			// Create the version.json file
			File file = new File(fullpath);
			// Complete the version
			String jsonString = String.format("{version: %d}", version);
			byte[] content = jsonString.getBytes();
			fos = new FileOutputStream(file);
			fos.write(content);
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Close the stream
			if (fos != null){
				try{
					fos.flush();
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
}
