/*
 * Lets the user pick a start and an end destination from a sliding shop list, then opens the menu
 * screen for that itinerary. Each SearchView keeps its chosen destination id in its view tag.
 * Clicking a search view or clearing its text records it in _selectedSearchView and slides the
 * list in, and typing filters the list fragment. The fragment's setCurrentDestinationId callback
 * writes the id into the recorded view and slides the list away. checkIsDestinationSetUp enables
 * the show and switch buttons from those tags. Back and home finish the screen only after the root
 * slide ends, in onAnimationFinish.
 */
package com.dorbevia.sollavo.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorbevia.sollavo.animations.AnimSlide;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.fragments.SubFragmentShopsAz;
import com.dorbevia.sollavo.interfaces.IAnimationCommunicator;
import com.dorbevia.sollavo.interfaces.IShopFragmentCommunicator;
import com.dorbevia.sollavo.misc.KeyboardHandler;

public class ActivityItinerarySelection extends Activity implements IAnimationCommunicator, IShopFragmentCommunicator
{
	/**
	 * NONE is the state before any search view has been picked; setCurrentDestinationId ignores
	 * selections made while it holds.
	 */
	private enum SearchViewType
	{
	   		DESTINATION_START, DESTINATION_END, NONE
	}
	
	/**
	 * Passed to the shop list fragment as its category id.
	 */
	public static final int ITINERATY_CATEGORY_ID = -2;
	
	private Activity 					_activity;
	private View 						_layoutRoot;
	private FrameLayout 				_listContainer;
	private Button 						_buttonBack;
	private TextView 						_textViewButtonBack;
	private Button 						_buttonHome;
	private FragmentTransaction 			_fragmentTransaction;
	private Button 						_buttonShowItinerary;
	private Button 						_buttonSwitchItinerary;
	private SearchView 					_searchViewEnd;
	private SearchView 					_searchViewStart;
	private AnimSlide 					_animSlideHandler;
	private AnimSlide 					_animSlideShopListHandler;
	private SubFragmentShopsAz		 	_fragmentShopList;
	/**
	 * Set by back and home so that onAnimationFinish ends the screen once the root slide
	 * completes.
	 */
	private boolean  					_finishActivity;
	private SearchViewType 				_selectedSearchView;
	/**
	 * Screen started after the closing slide; null for back, which only finishes.
	 */
	private Intent       				_intent;
	/**
	 * Index 0 is the start destination and 1 the end, filled from launch extras; an empty name or
	 * an id of -1 means none.
	 */
	private String[]					_destinationsName;
	private int[] 						_destinationsId;
	
	/**
	 * The tag is cleared so the buttons are rechecked without the old id. Returning false keeps
	 * SearchView's own close handling.
	 */
	private final SearchView.OnCloseListener onCloseSearchDestinationStartListener = new SearchView.OnCloseListener() 
	{
	    @Override
	    public boolean onClose() 
	    {
	        resetSearchViewTag(SearchViewType.DESTINATION_START);
	        return false;
	    }
	};
	
	private final SearchView.OnCloseListener onCloseSearchDestinationEndListener = new SearchView.OnCloseListener() 
	{
	    @Override
	    public boolean onClose() 
	    {
	        resetSearchViewTag(SearchViewType.DESTINATION_END);
	        return false;
	    }
	};
	
	/**
	 * Opens the touched search view for typing. It returns false so the view still handles the
	 * touch itself.
	 */
	private View.OnTouchListener 	onTouch 	        = new View.OnTouchListener()
	{	
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			if (view.getId() == _searchViewStart.getId())
			{
				_searchViewStart.setIconified(false);
				_searchViewStart.requestFocus();
			}
			else if (view.getId() == _searchViewEnd.getId())
			{
				_searchViewEnd.setIconified(false);
				_searchViewEnd.requestFocus();
			}
			
			return false;
		}
	};
	
	private View.OnClickListener 	onClick 	        = new View.OnClickListener()
	{	
		@Override
		public void onClick(View view)
		{
			if      (view.getId() == _searchViewStart.getId())
			{
				// Clearing the filter before sliding the list in shows the full list for the field
				// being edited.
				_selectedSearchView = SearchViewType.DESTINATION_START;
				_fragmentShopList.onTextChanged("");
				_animSlideShopListHandler.sideSlide(_listContainer.getWidth(), 0);
			}
			else if (view.getId() == _searchViewEnd.getId())
			{
				_selectedSearchView = SearchViewType.DESTINATION_END;
				_fragmentShopList.onTextChanged("");
				_animSlideShopListHandler.sideSlide(_listContainer.getWidth(), 0);

			}
			else if (view.getId() == _buttonShowItinerary.getId())
			{
				try
				{
					// The casts need both tags set, and the button is enabled only then. Anything
					// thrown is caught and printed, and finish is skipped, so the screen stays
					// open.
					int destinationIdStart    = (Integer)_searchViewStart.getTag();	
					int destinationIdEnd    = (Integer)_searchViewEnd.getTag();	
					
					
					ProxyUnityToEclispe.Instance().setDestinationIdEnd(destinationIdEnd);
					
					
					_intent = new Intent(ActivityItinerarySelection.this,ActivityMenu.class);
					_intent.putExtra("destinationId", destinationIdStart);
					_intent.putExtra("destinationIdEnd", destinationIdEnd);
					
					if (_intent != null)
					{
						startActivity(_intent);
					}
					
					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (view.getId() == _buttonSwitchItinerary.getId())
			{
				try
				{
					// Swaps tags and texts between the two fields. Each setQuery fires that
					// field's text listener after its tag has moved. So if the end field was
					// empty, the start field receives empty text, becomes the selected field and
					// the list slides in for it.
					Object temporaryTag = _searchViewStart.getTag();	
					CharSequence temporaryLabel = _searchViewStart.getQuery();
					
					_searchViewStart.setTag(_searchViewEnd.getTag());
					_searchViewStart.setQuery(_searchViewEnd.getQuery(), true);
					_searchViewStart.setIconified(false);
					_searchViewStart.clearFocus();
					
					_searchViewEnd.setTag(temporaryTag);
					_searchViewEnd.setQuery(temporaryLabel, true);
					_searchViewEnd.setIconified(false);
					_searchViewEnd.clearFocus();
					
					_activity.getCurrentFocus().clearFocus();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (view.getId() == _buttonBack.getId()  || view.getId() ==  _textViewButtonBack .getId())
			{
				// Back starts no follow-on screen; onAnimationFinish only finishes.
				_intent = null;
				_animSlideHandler.sideSlide(0, _layoutRoot.getWidth());
				_finishActivity = true;
			}
			else if (view.getId() == _buttonHome.getId())
			{			
				// Home gives ActivityMenu a goHome flag, and that screen starts only after the
				// slide ends.
				_finishActivity = true;
				_intent         = new Intent(ActivityItinerarySelection.this,ActivityMenu.class);
				_intent.putExtra("goHome",true);

				_animSlideHandler.sideSlide(0, _layoutRoot.getWidth());
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary_selection);
		
		_activity = ActivityItinerarySelection.this;
		// These defaults mean no preset destination when the launch intent carries no extras.
		_destinationsName = new String[]{"", ""};
		_destinationsId   = new int[]{-1, -1};

	    Bundle extras     = getIntent().getExtras();
		if (extras != null)
		{
			_destinationsName[0] = extras.getString("destinationNameA", "");
			_destinationsName[1] = extras.getString("destinationNameB", "");

			_destinationsId[0]   = extras.getInt("destinationIdA", -1);
			_destinationsId[1]   = extras.getInt("destinationIdB", -1);
			
		}
		
		_finishActivity = false;
	
		_layoutRoot = findViewById(R.id.layout_unity_itinerary_root);

		_selectedSearchView = SearchViewType.NONE;	
		
		_listContainer  = (FrameLayout) findViewById(R.id.itinerary_list_container);
		
		_textViewButtonBack = (TextView)findViewById(R.id.itinerary_selection_button_back_text);
		_textViewButtonBack.setOnClickListener(onClick);
		
		_buttonBack = (Button)findViewById(R.id.itinerary_selection_button_back);
		_buttonBack.setOnClickListener(onClick);
		

		_buttonHome = (Button)findViewById(R.id.itinerary_selection_button_home);
		_buttonHome.setOnClickListener(onClick);
		

		_fragmentTransaction                      = null;
		_fragmentShopList                         = null;

		// The shop list fragment shows the candidates and reports the chosen one back through
		// setCurrentDestinationId.
		try
		{			
			_fragmentTransaction = getFragmentManager().beginTransaction();		
			_fragmentShopList = SubFragmentShopsAz.newInstance(-1, "", null, null, ITINERATY_CATEGORY_ID, "");
			_fragmentTransaction.replace(R.id.itinerary_list_container, _fragmentShopList, "fragmentShopListAZ");
			_fragmentTransaction.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		_buttonShowItinerary = (Button)findViewById(R.id.itinerary_selection_button_show_itinerary);
		_buttonShowItinerary.setOnClickListener(onClick);	
		// Both buttons start disabled and half transparent until checkIsDestinationSetUp finds the
		// tags it needs.
		_buttonShowItinerary.setEnabled(false);
		_buttonShowItinerary.setAlpha(0.5f);
		
		_buttonSwitchItinerary = (Button)findViewById(R.id.itinerary_selection_button_switch_itinerary);
		_buttonSwitchItinerary.setOnClickListener(onClick);	
		_buttonSwitchItinerary.setEnabled(false);
		_buttonSwitchItinerary.setAlpha(0.5f);
		
		_searchViewStart = (SearchView)findViewById(R.id.itinerary_selection_searchView_start);
		_searchViewStart.setOnQueryTextListener(onTextChangeOnSearchViewStart);
		_searchViewStart.setOnSearchClickListener(onClick);
		_searchViewStart.setOnCloseListener(onCloseSearchDestinationStartListener);
		_searchViewStart.setOnClickListener(onClick);
		_searchViewStart.setOnTouchListener(onTouch);
		
		_searchViewEnd = (SearchView)findViewById(R.id.itinerary_selection_searchView_end);
		_searchViewEnd.setOnQueryTextListener(onTextChangeOnSearchViewEnd);	
		_searchViewEnd.setOnSearchClickListener(onClick);
		_searchViewEnd.setOnCloseListener(onCloseSearchDestinationEndListener);
		_searchViewEnd.setOnClickListener(onClick);
		_searchViewEnd.setOnTouchListener(onTouch);
		
		_animSlideShopListHandler = new AnimSlide(ActivityItinerarySelection.this, _listContainer);
		
		// On first creation only, the list is sent away before the screen is drawn. This waits for
		// the pre-draw pass because getWidth returns 0 before layout.
		if (savedInstanceState == null) 
		{
		    ViewTreeObserver observer = _listContainer.getViewTreeObserver();
		    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		    {	
		        @Override
		        public boolean onPreDraw() 
		        {
		            // Remove after the first run so it doesn't fire forever
		            _listContainer.getViewTreeObserver().removeOnPreDrawListener(this);
		            
		            _animSlideShopListHandler.sideSlide(0, _listContainer.getWidth());
		            return true;
		        }
		    });
		}
		
		_animSlideHandler = new AnimSlide(this, _layoutRoot);
	
		// The root slides in from its own width, which is likewise known only at pre-draw time.
		if (savedInstanceState == null) 
		{
		    ViewTreeObserver observer = _layoutRoot.getViewTreeObserver();
		    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		    {	
		        @Override
		        public boolean onPreDraw() 
		        {
		            // Remove after the first run so it doesn't fire forever
		        	_layoutRoot.getViewTreeObserver().removeOnPreDrawListener(this);
		            
		            _animSlideHandler.sideSlide( _layoutRoot.getWidth(), 0);
		            return true;
		        }
		    });
		}
		
		// A preset destination is applied as if picked from the list. _selectedSearchView is set
		// first because setCurrentDestinationId writes into whichever field it names. When both
		// are given, the end is applied last, so the end field stays selected.
		if (_destinationsId[0] > -1 && _destinationsName[0].length() > 0)
		{
			_selectedSearchView = SearchViewType.DESTINATION_START;			
			_searchViewStart.setIconified(false);
			setCurrentDestinationId(_destinationsId[0], _destinationsName[0]);
		}
		
		if (_destinationsId[1] > -1 && _destinationsName[1].length() > 0)
		{
			_selectedSearchView = SearchViewType.DESTINATION_END;			
			_searchViewEnd.setIconified(false);
			setCurrentDestinationId(_destinationsId[1], _destinationsName[1]);
		}
	}
	
	
	/**
	 *  Save and manage destinations start Query
	 */
	private SearchView.OnQueryTextListener onTextChangeOnSearchViewStart = new SearchView.OnQueryTextListener() 
	{

		@Override
		public boolean onQueryTextSubmit(String query) 
		{
			
			return false;
		}

		@Override
		public boolean onQueryTextChange(String text) 
		{	
				// Every keystroke refilters the list; emptying the field reselects it and brings
				// the list back.
				_fragmentShopList.onTextChanged(text);
				if (text.length() == 0)
				{
					_selectedSearchView = SearchViewType.DESTINATION_START;
					
					_animSlideShopListHandler.sideSlide(_listContainer.getWidth(), 0);
				}
	
				
				// Rechecked on every change because setQuery, from setCurrentDestinationId or the
				// switch button, also lands here after a tag has changed.
				checkIsDestinationSetUp(SearchViewType.DESTINATION_START);
				return true;
		}
	};
	
	/**
	 *  Save and manage destinations end Query
	 */
	private SearchView.OnQueryTextListener onTextChangeOnSearchViewEnd = new SearchView.OnQueryTextListener() 
	{

		@Override
		public boolean onQueryTextSubmit(String query) 
		{
			
			return false;
		}

		@Override
		public boolean onQueryTextChange(String text) 
		{
				_fragmentShopList.onTextChanged(text);
				if (text.length() == 0)
				{
					_selectedSearchView = SearchViewType.DESTINATION_END;
					
					_animSlideShopListHandler.sideSlide(_listContainer.getWidth(), 0);
				}
	
				
				checkIsDestinationSetUp(SearchViewType.DESTINATION_END);
			
				return true;
		}
	};
	
	/**
	 * Show needs both tags and switch needs at least one. For example, with only the start set,
	 * switch is enabled at full alpha and show stays disabled at 0.5. The parameter is not read.
	 */
	private void checkIsDestinationSetUp(SearchViewType searchViewType)
	{
		if (_searchViewEnd.getTag() != null &&  _searchViewStart.getTag() != null  )
		{
			_buttonShowItinerary.setEnabled(true);	
			_buttonShowItinerary.setAlpha(1);
		}
		else
		{
			_buttonShowItinerary.setEnabled(false);	
			_buttonShowItinerary.setAlpha(0.5f);
		}
		
		if (_searchViewEnd.getTag() != null || _searchViewStart.getTag() != null)
		{
			_buttonSwitchItinerary.setEnabled(true);	
			_buttonSwitchItinerary.setAlpha(1f);
		}
		else
		{
			_buttonSwitchItinerary.setEnabled(false);	
			_buttonSwitchItinerary.setAlpha(0.5f);
		}
			
	}
	
	/**
	 * With NONE nothing is cleared, but the buttons are still rechecked.
	 */
	private void resetSearchViewTag(SearchViewType searchViewType)
	{
		switch (searchViewType)
		{
			case DESTINATION_START :
				_searchViewStart.setTag(null);	
				break;
			case DESTINATION_END :
				_searchViewEnd.setTag(null);	
				break;
			default :
				break;
		}
		

		checkIsDestinationSetUp(searchViewType);
	}

	
	/********************************************************************************
	*																			   	*
	*                	Animation and shop fragment callbacks		   		    *
	*																			   	*
	*********************************************************************************/
	
	@Override
	public void onAnimationStart(String animId, long duration_ms)
	{
		// The list is made visible when a sideSlideOut starts and hidden when it ends; any other
		// id does the reverse. The callback does not say which view slid.
		if ( animId.contentEquals("sideSlideOut"))
		{	
			_listContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			_listContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationFinish(String animId, long duration_ms)
	{
		if (animId.contentEquals("sideSlideOut"))
		{	
			_listContainer.setVisibility(View.INVISIBLE);
		}
		else
		{
			
			_listContainer.setVisibility(View.VISIBLE);
		}
		
		// Only back and home set this flag, so a list slide alone never ends the screen. The
		// keyboard is hidden before finish. overridePendingTransition(0,0) drops the system
		// transition because the slide has already moved the screen away.
		if (_finishActivity)
		{
			if (_intent != null)
				{
				startActivity(_intent);
				}
			KeyboardHandler.Instance().toogleKeyboard(ActivityItinerarySelection.this, _layoutRoot, KeyboardHandler.KeyboardState.HIDE);
			finish();
			overridePendingTransition(0,0);
		}
	}
	
	@Override
	public void loadShopsByTopic(int topicId, String[] topicIncludeFilter,
			String[] topicExcludeFilter, int categorieId)
	{
		
	}

	/**
	 * Called by the list fragment with the picked destination. The tag is set before setQuery so
	 * that the text listener's button check already sees the new id. Passing false to setQuery
	 * fills the field without submitting it. The name goes through Html.fromHtml, so markup in
	 * shop names is rendered rather than shown as text.
	 */
	@Override
	public void setCurrentDestinationId(int destId, String shopName)
	{
		switch (_selectedSearchView)
		{
			case DESTINATION_START :
				_searchViewStart.setTag(destId);	
				_searchViewStart.setQuery(Html.fromHtml(shopName), false);
				_searchViewStart.clearFocus();
				_searchViewStart.refreshDrawableState();
				_searchViewStart.invalidate();
			
				_animSlideShopListHandler.sideSlide(0,_listContainer.getWidth());
				break;
			case DESTINATION_END :
				_searchViewEnd.setTag(destId);	
				_searchViewEnd.setQuery(Html.fromHtml(shopName), false);
				_animSlideShopListHandler.sideSlide(0,_listContainer.getWidth());
	
				_searchViewEnd.clearFocus();
				_searchViewEnd.refreshDrawableState();
				_searchViewEnd.invalidate();
			
	
				
				break;
			default :
				break;
		}
	}
	
	

}
