/*
 * Shows the app-info screen: back and home buttons plus two tabs that swap a legal-mentions or a
 * debug sub-fragment into a container inside this fragment's layout. onActivityCreated wires the
 * views, starts a 1.5 s guard and opens the legal-mentions tab; clicks and back presses go through
 * loadMenu, which asks the host activity for the menu once the guard has expired. Analytics start
 * and stop events are sent when a tracker can be obtained, and download calls are forwarded to the
 * debug tab only while it is showing.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.interfaces.IFragmentCommunicator;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;

public class FragmentAppInfo extends BaseFragmentPage{

	/**
	 * Constante pour le fragment subFragmentAppInfoDebug
	 */
	public static final String FRAGMENT_DEBUG = "subFragmentShopsTopics";

	public static final String FRAGMENT_LEGAL_MENTION = "subFragmentShopsAz";

	/**
	 * Separate from the base class's private field of the same name and set by an unchecked cast,
	 * so a host activity not implementing IFragmentCommunicator makes onActivityCreated throw.
	 */
	private IFragmentCommunicator _communicator;
	
	/**
	 * Le bouton retour
	 */
	private LinearLayout _buttonBack;
	/**
	 * Le bouton home
	 */
	private FrameLayout _buttonHome;
	/**
	 * Le bouton pour le fragment des mentions légales
	 */
	private Button _buttonFragmentLegalMention, 
	/**
	 * Le bouton pour le fragment de debug
	 */
					_buttonFragmentDebug;

	/**
	 * The sub-fragment last put into the container; loadSubFragment checks its type to skip
	 * reloading the tab already shown, and the download callbacks check it too.
	 */
	private Fragment _currentFragment;

	/**
	 * Google analytics
	 */
	private Tracker _tracker;

	/**
	 * False for the first 1500 ms after onActivityCreated; while false, loadMenu ignores back and
	 * home requests, so the page cannot be left during that time.
	 */
	private boolean _timerAnimDone;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_tracker = null;
		_timerAnimDone = false;
		// The Handler is bound to the looper of the calling thread, the main thread in a lifecycle
		// callback, so the flag is set on the UI thread.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				_timerAnimDone = true;
			}
		}, 1500);
		try{
			// Works only if the Application subclass is a GoogleAnalyticsHelper; otherwise the
			// cast throws, the tracker stays null and every analytics send in this class is
			// skipped.
			_tracker = ((GoogleAnalyticsHelper)getActivity().getApplication()).getTracker();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(_tracker != null){
			_tracker.send(new HitBuilders
				.EventBuilder()
				.setCategory(getString(R.string.ga_category_start_fragment))
				.setLabel(getString(R.string.ga_fragment_app_info_name))
				.build());
		}
		this._communicator = (IFragmentCommunicator)getActivity();
		// Views are looked up through the activity, so the inflated fragment_app_info layout must
		// already be attached; an id that is not found gives null and the following
		// setOnClickListener throws.
		this._buttonBack = (LinearLayout)getActivity().findViewById(R.id.appInfo_layout_back);
		this._buttonBack.setOnClickListener(onClick);
		this._buttonHome = (FrameLayout)getActivity().findViewById(R.id.appInfo_button_home);
		this._buttonHome.setOnClickListener(onClick);
		this._buttonFragmentLegalMention = (Button)getActivity().findViewById(R.id.appInfo_button_legalMentions);
		this._buttonFragmentLegalMention.setOnClickListener(onClick);
		this._buttonFragmentDebug = (Button)getActivity().findViewById(R.id.appInfo_button_debug);
		this._buttonFragmentDebug.setOnClickListener(onClick);
		// Opens on the legal-mentions tab; on first creation _currentFragment is null, so the type
		// check in loadSubFragment lets it load.
		loadSubFragment(FRAGMENT_LEGAL_MENTION);
	}
	
	@Override
	public void onDestroy(){
		// Mirrors the start event sent in onActivityCreated, using the stop category.
		if(_tracker != null){
			_tracker.send(new HitBuilders
					.EventBuilder()
					.setCategory(getString(R.string.ga_category_stop_fragment))
					.setLabel(getString(R.string.ga_fragment_app_info_name))
					.build());
		}
		super.onDestroy();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_info, container, false);
        return rootView;
    }
	
	/**
	 * Listener des boutons
	 */
	private View.OnClickListener onClick = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.appInfo_button_home :
			case R.id.appInfo_layout_back :
				// Home and back share one path; only the home button sends an analytics event
				// before the menu is requested.
				if(v.getId() == R.id.appInfo_button_home && _tracker != null){
					_tracker.send(new HitBuilders
							.EventBuilder()
							.setCategory(getString(R.string.ga_category_event))
							.setLabel(getString(R.string.ga_label_app_info_return))
							.build());
				}
				loadMenu();
				break;
			case R.id.appInfo_button_legalMentions :
				loadSubFragment(FRAGMENT_LEGAL_MENTION);
				break;
			case R.id.appInfo_button_debug :
				loadSubFragment(FRAGMENT_DEBUG);
				break;
			}
		}
	};
	
	@Override
	public boolean onBackButtonPressed(){
		// Always returns false after requesting the menu, and the menu switch itself is skipped
		// during the first 1.5 s.
		loadMenu();
		return false;
	}
	
	
	/**
	 * Charge le menu
	 */
	private void loadMenu(){
		if(_timerAnimDone){
			_communicator.loadPrimaryFragment("FragmentMenu");
		}
	}

	/**
	 * True highlights the legal-mentions button (blue background, white text) and sets the debug
	 * one to white with blue text; false does the reverse.
	 */
	private void changeButtonColor(boolean subFragmentAppInfoLegalMentions){
		if(subFragmentAppInfoLegalMentions){
			this._buttonFragmentLegalMention.setBackgroundResource(R.color.blue);
			this._buttonFragmentLegalMention.setTextColor(getResources().getColor(R.color.white));
			this._buttonFragmentDebug.setBackgroundResource(R.color.white);
			this._buttonFragmentDebug.setTextColor(getResources().getColor(R.color.blue));
		}else{
			this._buttonFragmentLegalMention.setBackgroundResource(R.color.white);
			this._buttonFragmentLegalMention.setTextColor(getResources().getColor(R.color.blue));
			this._buttonFragmentDebug.setBackgroundResource(R.color.blue);
			this._buttonFragmentDebug.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	
	/**
	 * Charge le sous fragment dans la vue.
	 * 
	 * @param fragmentName
	 * 		Le nom du fragment a afficher.
	 */
	public void loadSubFragment(String fragmentName){			
        try {
        	Fragment subFragment = null;
        	boolean launchFrag = false;
        	
        	FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        	// Each branch runs only when the requested tab is not already the current
        	// sub-fragment, so a second tap on the active tab does nothing, and an unrecognised
        	// name loads nothing.
        	if(fragmentName.contentEquals(FRAGMENT_LEGAL_MENTION) && !(_currentFragment instanceof SubFragmentAppInfoLegalMentions)){
        		subFragment = new SubFragmentAppInfoLegalMentions();
        		// Legal mentions slides in and out on the right, debug on the left.
        		fragmentTransaction.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
        		changeButtonColor(true);
    			launchFrag = true;
        	}else if(fragmentName.contentEquals(FRAGMENT_DEBUG) && !(_currentFragment instanceof SubFragmentAppInfoDebug)){
        		subFragment = new SubFragmentAppInfoDebug();
    			fragmentTransaction.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
    			changeButtonColor(false);
    			launchFrag = true;
    		}

			if(launchFrag){
				_currentFragment = subFragment;
        		fragmentTransaction.replace(R.id.frameAppInfoContainer, _currentFragment);
				// Each tab switch is pushed on the back stack without a name.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}

        } catch (Exception ex) {
            // Failures, for example getActivity() returning null once detached, are printed and
            // not rethrown.
            ex.printStackTrace();
        }

	}
	
	public void onDownloadStart(){
		// Download events only reach the debug tab; while legal mentions is shown they are
		// dropped.
		if(_currentFragment != null && _currentFragment instanceof SubFragmentAppInfoDebug){
			((SubFragmentAppInfoDebug)_currentFragment).onDownloadStart();
		}
	}
	
	public void onDownloadProgress(int progress){
		if(_currentFragment != null && _currentFragment instanceof SubFragmentAppInfoDebug){
			((SubFragmentAppInfoDebug)_currentFragment).onDownloadProgress(progress);
		}
	}
	
	public void onDownloadFinish(){
		if(_currentFragment != null && _currentFragment instanceof SubFragmentAppInfoDebug){
			((SubFragmentAppInfoDebug)_currentFragment).onDownloadFinish();
		}
	}
	
	
	
}
