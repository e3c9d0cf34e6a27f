/*
 * Embeds a Unity player view in a fragment, keeps it hidden behind a loading frame until a delayed
 * launch reveals it, and builds one floor button per floor. Floor choices, pause state and
 * itinerary data pass to and from the Unity side through the ProxyUnityToEclispe singleton.
 * setFloorSettings must fill the floor count and name arrays before Launch, because
 * buildFloorButtons reads them. onChangeFloor highlights the button whose tag matches a floor name
 * and re-posts itself while buttons are missing. The itinerary frame's visibility decides whether
 * the itinerary button may be shown.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorbevia.sollavo.activity.ActivityItinerarySelection;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.FloorItem;
import com.dorbevia.sollavo.view.CustomLinearLayout;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class FragmentUnity extends BaseFragmentPage
{
	/**
	 * Must match in closeItineraryWindow and in displayItineraryText's replace, since the child
	 * fragment is found again only by this tag.
	 */
	private final String _ITINERARY_FRAMGMENT_TAG = "FragmentUnityItinerary";
	private final String _TAG = "FragmentUnity";
	
	private Button _buttonItenerary;
	
// Attributes
	private boolean _firstLaunch;
	private CustomLinearLayout _layout;
	private FrameLayout _frameLoading;
	private FrameLayout _frameUnity;
	private FrameLayout _frameIitinerary;
	private UnityPlayer _unityPlayer;
	private Activity _activity;
	/**
	 * Stays 0 until setFloorSettings receives a non-empty list; with fewer than two floors no
	 * buttons are built and onChangeFloor only retries.
	 */
	private int _numberOfFloors;
	/**
	 * Parallel to _floorsTranslations: index i of both describes the same floor. Names become
	 * button tags that floor names are compared against; translations become the button labels.
	 */
	private String[] _floorsNames;
	private String[] _floorsTranslations;
	/**
	 * Shared by every onChangeFloor call and reset only in onActivityCreated, so it caps the total
	 * retries, not the retries per floor change.
	 */
	private int _loadButtonFloorTries;
	private LinearLayout _layoutFloorButtons;
	private HorizontalScrollView _scrollViewFloorButtons;
	/**
	 * While true, setLocalizationOnDefaultFloor leaves the current floor alone instead of
	 * selecting the default one.
	 */
	private boolean _isLocateRequest;
	
// Methods



	@Override
	public void SetParentView(FrameLayout parentView)
	{
		super.SetParentView(parentView);
	}

	@Override
	protected FrameLayout GetParentView()
	{
		return super.GetParentView();
	}

	@Override
	public void Draw(boolean state)
	{
		super.Draw(state);
	}

	@Override
	public boolean onBackButtonPressed()
	{
		return super.onBackButtonPressed();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_numberOfFloors = 0;
		_firstLaunch = true;
		_isLocateRequest = false;
		_loadButtonFloorTries = 0;
		
		// Views
		_activity = getActivity();
		// The host activity must be an ActivityMenu, or this cast throws ClassCastException.
		_unityPlayer = ((ActivityMenu)_activity).getUnityPlayer();
		
		// size[0] is used as the width and size[1] as the height.
		int[] size = Helper.getWindowSize(_activity.getApplicationContext());
		
		
		int unityWidth = size[0];
		int unityHeight = size[1];
		
		// init unity Player
		_unityPlayer.init(_unityPlayer.getSettings().getInt("gles_mode", 1), false);
	
	// Catch game elements
		_frameLoading = (FrameLayout) _activity.findViewById(R.id.frame_unity_loading);
		_frameUnity = (FrameLayout) _activity.findViewById(R.id.frame_unity);
		_frameIitinerary = (FrameLayout) _activity.findViewById(R.id.frame_unity_itinerary);
		_layoutFloorButtons = (LinearLayout)_activity.findViewById(R.id.layout_unity_floors);
		_scrollViewFloorButtons = (HorizontalScrollView)_activity.findViewById(R.id.horizontalScrollView_untiy_floor);
		_layout = (CustomLinearLayout) _activity.findViewById(R.id.layout_fragment_unity);
		_buttonItenerary = (Button)_activity.findViewById(R.id.unity_button_itinerary);
		_buttonItenerary.setOnClickListener(onClickOnItineraryButton);
		
		
		
		// The top bar may be absent from the layout, so the view is checked for null before its
		// layout params are read.
		View v = _activity.findViewById(R.id.layout_topbar_menu);
		if(v != null)
		{
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
			float grav = param.weight;
			int availableHeightFroUnity = (int) (grav * unityHeight);
		}
		// The Unity frame takes the full window size returned by the helper.
		_frameUnity.getLayoutParams().width = unityWidth;
		_frameUnity.getLayoutParams().height = unityHeight;
		
		// Load unity view in a FrameLayout.
		View unityView = _unityPlayer.getView();
		
		// Clearing the frame first detaches a Unity view added on an earlier creation; adding a
		// view that already has a parent throws IllegalStateException.
		if(_frameUnity.getChildCount() > 0)
			_frameUnity.removeAllViews();
			
		_frameUnity.addView(unityView);
		// The Unity frame stays hidden behind the loading frame until Launch's onPostExecute swaps
		// their visibility.
		_frameUnity.setVisibility(View.INVISIBLE);
		_frameLoading.setVisibility(View.VISIBLE);
		_frameLoading.bringToFront();
		_layout.invalidate();
		_layout.requestLayout();
		_layout.refreshDrawableState();
		
		// Display a button Itinerary if not edition mode
		showButtonItinerary(View.VISIBLE);
	}
	
	/** The function set localisation on Default floor */
	public void setLocalizationOnDefaultFloor()
	{
		if(_isLocateRequest == false)
		{
			// Unity is told first, then onChangeFloor updates the button highlight for the same
			// floor name.
			ProxyUnityToEclispe.Instance().SelectFloor(getString(R.string.unity_default_floor));
			onChangeFloor(getString(R.string.unity_default_floor));
		}
	}
	
	/** The function sets whether a location request is in progress.
	 * @param state True if it works and false if not. */
	public void setLocateRequestState(boolean state)
	{
		_isLocateRequest = state;
	}
	
	/** The function return the state of location.
	 * @return True if it works and false if not. */
	public boolean getLocateRequestState()
	{
		return _isLocateRequest;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_unity, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unity's pause state follows the fragment's pause and resume.
		ProxyUnityToEclispe.Instance().SetGamePause(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ProxyUnityToEclispe.Instance().SetGamePause(false);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	
	/** Launch Unity */
	public void Launch()
	{
				// doInBackground only sleeps 2000 ms off the UI thread. onPostExecute then runs on
				// the UI thread, so the reveal waits a fixed delay rather than any signal from
				// Unity.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params)
					{
						try
						{
							Thread.sleep(2000); 
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						return null;
					}
					
	                // Show the FrameLayout containing Unity and build the floor buttons
	    			@Override
	    			protected void onPostExecute(Void result) 
	    			{
	    				super.onPostExecute(result);
	    				
	    				// Any exception is printed and swallowed here, so a failure partway leaves
	    				// the views as far as the steps got.
	    				try
	    				{
	    					Helper.logMe(_TAG, "Unity started!");
	    					_frameUnity.setVisibility(View.VISIBLE);
	    					_frameLoading.setVisibility(View.GONE);
	    					_scrollViewFloorButtons.setVisibility(View.VISIBLE);
	    					buildFloorButtons();
	    					_layout.invalidate();
	    					_layout.requestLayout();
	    					_layout.refreshDrawableState(); 
	    					_frameUnity.invalidate();
							_frameUnity.requestLayout();
							_frameUnity.refreshDrawableState();  
							
							// The default floor is selected before the activity is asked to
							// locate, while _isLocateRequest is still read as not in progress.
							setLocalizationOnDefaultFloor();
							onLocateRequest();
	    				}
	    				catch (Exception e)
	    				{
	    					e.printStackTrace();
	    				}
	    			}
	    		}.execute();
	}
	
	/** The function who make a Localize request */
	private void onLocateRequest()
	{
		((ActivityMenu)_activity).onLocateRequest();
	}
	
	/** Pause/Resume Unity */
	public void setPause(boolean state)
	{
		// Does nothing until onActivityCreated has taken the player from the activity.
		if(_unityPlayer != null)
		{
			// Pause
			if(state)
			{
				ProxyUnityToEclispe.Instance().SetGamePause(true);
			}
			// Start
			else
			{	
				ProxyUnityToEclispe.Instance().SetGamePause(false);

				// Problem to draw unity Floor buttons
				if(_firstLaunch)
				{
					if(_layoutFloorButtons.getVisibility() == View.VISIBLE)
					{
						_layoutFloorButtons.refreshDrawableState();
						_layoutFloorButtons.invalidate();
						for(int i = 0; i < _layoutFloorButtons.getChildCount(); ++i)
						{
							_layoutFloorButtons.getChildAt(i).refreshDrawableState();
							_layoutFloorButtons.getChildAt(i).invalidate();
						}
					}
					
					setLocalizationOnDefaultFloor();
					onLocateRequest();
					_firstLaunch = false;
				}
			}
		}
	}
	
	/** Set the settings of the floors.
	 * @param floorsZones The settings of a floor. */
	public void setFloorSettings(ArrayList<FloorItem> floorsZones)
	{	
		// An empty list leaves the previous count and arrays as they were.
		if(floorsZones.size() > 0)
		{
			_numberOfFloors = floorsZones.size();
			_floorsNames = new String[_numberOfFloors];
			_floorsTranslations = new String[_numberOfFloors];
			
			for(int i = 0; i < _numberOfFloors; ++i)
			{
				_floorsNames[i] = floorsZones.get(i).getName();
				_floorsTranslations[i] = floorsZones.get(i).getTranslation();
			}
		}
	}

	/** Close the itinerary window */
	public void closeItineraryWindow()
	{
		// Does nothing when no itinerary fragment is attached.
		Fragment itineraryFragment = getFragmentManager().findFragmentByTag(_ITINERARY_FRAMGMENT_TAG);
		if(itineraryFragment != null)
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(itineraryFragment);
			ft.commit();
		}
	}
	
	/** Display the itinerary in a text.
	 * @param idStart The start destination id.
	 * @param idEnd The end destination id. */
	public void displayItineraryText(final int idStart, final int idEnd)
	{
		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one; the check runs 1000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run()
			{
				
				// get the itinerary if exist.
				String[] itinerary = ProxyUnityToEclispe.Instance().GetItineraryInstructions();
				
				// Null or empty instructions hide the itinerary frame and offer the itinerary
				// button again.
				if(itinerary != null && itinerary.length > 0)
				{
					_frameIitinerary.setVisibility(View.VISIBLE);
					// The old panel is removed first: the new one finds its views through the activity.
					closeItineraryWindow();
					// Commits are asynchronous; this forces the removal committed in
					// closeItineraryWindow to finish before the replace.
					getFragmentManager().executePendingTransactions();
					Fragment fragment = FragmentItiniraryStepByStep.newInstance(itinerary, idStart, idEnd);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_unity_itinerary, fragment, _ITINERARY_FRAMGMENT_TAG);
					ft.commit();
					
					for(String s : itinerary)
					{
						Helper.logMe("UnityFragment", s);
					}
					// The frame is already visible here, so the button is hidden whatever status
					// is passed.
					showButtonItinerary(View.GONE);
					
				}
				else
				{
					_frameIitinerary.setVisibility(View.GONE);
					
					showButtonItinerary(View.VISIBLE);
				}
			}
		}, 1000);
	}
	
	/** Show/hide the button Itinerary. 
	 * @param status The status of the Button (View.GONE/View.VISIBLE). */
	public void showButtonItinerary(final int status)
	{
		showButtonItinerary(status, false);
	}
	
	/** Show/hide the button Itinerary. 
	 * @param status The status of the Button (View.GONE/View.VISIBLE).
	 * @param force If true then apply the status even while the itinerary frame is visible.*/
	public void showButtonItinerary(final int status, final boolean force)
	{
		// Posting to the UI thread lets callers on any thread change the button.
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				// Example: status VISIBLE with the itinerary frame visible and force false still
				// gives GONE.
				if(_frameIitinerary.getVisibility() == View.VISIBLE && force == false)
					_buttonItenerary.setVisibility(View.GONE);
				else
					_buttonItenerary.setVisibility(status);
			}
		});
	}
	
	/** The treatment when we change floor. */
	public void onChangeFloor(final String floorName)
	{
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				// retry becomes true when fewer than two floors are known or a button at some
				// index is missing, such as before buildFloorButtons has run.
				boolean retry = false;
				if(_numberOfFloors > 1)
				{
					try
					{
						// Display floors buttons if are 2 and more
						_layoutFloorButtons.setVisibility(View.VISIBLE);
						
						// The buttons live in the scroll view's first child, the same container
						// buildFloorButtons fills.
						LinearLayout l = (LinearLayout)_scrollViewFloorButtons.getChildAt(0);
						
						Button b;
						for(int i = 0; i < _numberOfFloors; ++i)
						{
							b = (Button)l.getChildAt(i);
							if(b != null)
							{
								// The tag is the floor name set in buildFloorButtons; only an
								// exact match gets the selected background. A null tag throws here
								// and is caught below.
								if(b.getTag().toString().contentEquals(floorName))
									b.setBackgroundResource(R.drawable.frame_floor_button_selected);
								else
									b.setBackgroundResource(R.drawable.frame_floor_button);
							}
							else
							{
								retry = true;
								break;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
					retry = true;
								
				// At most 30 retries 550 ms apart, about 16.5 s, across all calls. Once the shared
				// counter reaches 30, later calls make no further attempts.
				if(retry && _loadButtonFloorTries < 30)
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run()
						{
							onChangeFloor(floorName);
						}
					}, 550);
					++_loadButtonFloorTries;
				}
			}
		});
	}
	
	/** The function who build buttons. */
	private void buildFloorButtons()
	{
		try
		{
			if(_numberOfFloors > 1)
			{
				Button b;
				_layoutFloorButtons.setVisibility(View.VISIBLE);
								
				LinearLayout l = (LinearLayout)_scrollViewFloorButtons.getChildAt(0);
				LayoutInflater inflater  = this.getActivity().getLayoutInflater();
				for(int i = 0; i < _numberOfFloors; ++i)
				{
					// _layout supplies layout params for the inflation without attaching the
					// button, which is then added to the scroll view's container.
					b = (Button) inflater.inflate(R.layout.item_floor_button, _layout, false);
					
					// The floor name tag is read by onChangeFloor for highlighting and by the
					// floor click listener for selection.
					b.setTag(_floorsNames[i]);
					b.setText(_floorsTranslations[i]);
					b.setOnClickListener(onClickOnFloorButton);	
					l.addView(b);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Find destination by id and return the name.
	 * @param id The id of destination.
	 * @return The name of the destination. */
	private String loadDestinationsName(int id)
	{
		// Returns the empty string for a negative id or when any step below fails.
		String destinationName = "";
		BddMap bdd = null;
		if(id > -1)
		{
			try
			{
				bdd = new BddMap(_activity);
				// The database is closed before the translation is read; if a step throws first,
				// the catch closes it instead.
				bdd.open(true);
				DestinationLightItem destinationA = bdd.getDestinationById(id);
				bdd.close();
				destinationName = destinationA.getTranslation();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if(bdd != null)
				{
					try
					{
						bdd.close();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		
		return destinationName;
	}
	
	/** The OnListener used on Event : When we click on a floor button. */
	private View.OnClickListener onClickOnFloorButton = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			try
			{
				// The tag holds the floor name, which is passed to Unity as the floor id.
				String floorId = (String) v.getTag();
				ProxyUnityToEclispe.Instance().SelectFloor(floorId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/** The OnListener used on Event : When we click on the itinerary button. */
	private View.OnClickListener onClickOnItineraryButton = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			try
			{
				// Call the ActivityItinerarySelection
				Intent intent = new Intent(getActivity(), ActivityItinerarySelection.class);
				// Extras are added only when idStart is not negative; otherwise the selection
				// activity starts with none.
				int idStart = ((ActivityMenu)_activity).getLastSelectedDestinationId();
				int idEnd = ProxyUnityToEclispe.Instance().getDestinationIdEnd();
								
				if(idStart > -1)
				{
					String nameB = loadDestinationsName(idStart);
					String nameA = loadDestinationsName(idEnd);
					
					// idEnd and its name go out as the A extras, and idStart and its name as the B
					// extras.
					intent.putExtra("destinationIdA", idEnd);
					intent.putExtra("destinationIdB", idStart); 
					
					intent.putExtra("destinationNameA", nameA);
					intent.putExtra("destinationNameB", nameB);				
				}
				
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}
