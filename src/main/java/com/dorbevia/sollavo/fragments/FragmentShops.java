/*
 * Shows a shop list page whose container frameShopsListContainer holds one child fragment, either
 * the alphabetical list (SubFragmentShopsAz) or the topic list (SubFragmentShopsTopics).
 * newInstance packs FragmentShopsArgs into the argument bundle. onActivityCreated unpacks it,
 * wires the two buttons, loads the first child and then sets up the search field. loadSubFragment
 * is the single path for switching children: it skips a kind already shown unless a topic id is
 * given, sends an analytics event, recolours the buttons and replaces the child with a back-stack
 * entry. Typed text is kept in _searchText and passed to each new alphabetical child.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;
import com.dorbevia.sollavo.misc.KeyboardHandler;

public class FragmentShops extends BaseFragmentPage
{
	/**
	 * loadSubFragment compares names with contentEquals against the AZ tag only, so any other
	 * string loads the topic list.
	 */
	public static final String FRAGMENT_SHOPS_TOPIC = "subFragmentShopsTopics";
	public static final String FRAGMENT_SHOPS_AZ = "subFragmentShopsAz";
	
	private Fragment _currentFragment;
	private EditText _searchByText;
	private Tracker _tracker;
	private boolean _showKeyboard;
	private String _searchText;
	private String[] _topicIncludeFilter;
	private String[] _topicExcludeFilter;
	private Button _buttonShopsByAz;
	private Button _buttonShopsByTopics;
	private boolean _showShopsTopic;
	private String _title;
	
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			switch (v.getId())
			{
				case R.id.buttonShopTopics:
					// Passing -1 for both topic and category means no selection; the filters are
					// those stored by the previous load. Clicking the kind already shown does
					// nothing, because loadSubFragment skips it.
					loadSubFragment(FRAGMENT_SHOPS_TOPIC, -1, _topicIncludeFilter, _topicExcludeFilter, -1);
				break;
				case R.id.buttonShopAZ:
					loadSubFragment(FRAGMENT_SHOPS_AZ, -1, _topicIncludeFilter, _topicExcludeFilter, -1);
				break;
			} // switch
		}
	};
	
	/**
	 * Holds the seven values that newInstance writes into the bundle; the arrays are stored as the
	 * references given.
	 */
	public static class FragmentShopsArgs
	{
		private int _topicId;
		private int _categorieId;
		private String[] _topicIncludeFilter;
		private String[] _topicExcludeFilter;
		private boolean _showKeyboard;
		private boolean _showShopsTopic;
		private String _title;
		
		public FragmentShopsArgs(int topicId, String[] topicIncludeFilter, String[] topicExcludeFilter, 
				boolean showKeyboard, int categorieId, boolean showShopsTopic, String title)
		{
			this._topicId = topicId;
			this._categorieId = categorieId;
			this._topicIncludeFilter = topicIncludeFilter;
			this._topicExcludeFilter = topicExcludeFilter;
			this._showKeyboard = showKeyboard;
			this._showShopsTopic = showShopsTopic;
			this._title = title;
		}
		
		public int getTopicId()
		{
			return _topicId;
		}
		
		public int getCategorieId()
		{
			return _categorieId;
		}
		
		public String[] getIncludeFilter()
		{
			return _topicIncludeFilter;
		}
		
		public String[] getExcludeFilter()
		{
			return _topicExcludeFilter;
		}
		
		public boolean getShowKeyboard()
		{
			return _showKeyboard;
		}
		
		public boolean getShowShopsTopic()
		{
			return _showShopsTopic;
		}
		
		public String getTitle()
		{
			return _title;
		}
	}
	
	public static FragmentShops newInstance(FragmentShopsArgs args)
	{
		FragmentShops f = new FragmentShops();

		Bundle b = new Bundle();

		// These keys must match the ones read back in onActivityCreated.
		b.putBoolean("showKeyboard", args.getShowKeyboard());
		b.putInt("topicId", args.getTopicId());
		b.putInt("categorieId", args.getCategorieId());
		b.putStringArray("topicIncludeFilter", args.getIncludeFilter());
		b.putStringArray("topicExcludeFilter", args.getExcludeFilter());
		b.putString("title", args.getTitle());
		b.putBoolean("showShopsTopic", args.getShowShopsTopic());
		
		f.setArguments(b);

		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		_showKeyboard = false;
		
		super.onActivityCreated(savedInstanceState);
		
		_tracker = null;
		
		try
		{
			// If the application object is not a GoogleAnalyticsHelper, the cast throws, the trace
			// is printed and _tracker stays null, so every event in this class is skipped.
			_tracker = ((GoogleAnalyticsHelper) getActivity().getApplication())
					.getTracker();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (_tracker != null)
		{
			_tracker.send(new HitBuilders.EventBuilder().setCategory(
			getString(R.string.ga_category_start_fragment)).setLabel(
			getString(R.string.ga_fragment_shop_list_name)).build());
		}
		
		int topicId = -1;
		int categorieId = -1;
		
		// If the arguments are missing, the exception is swallowed and defaults remain. Example:
		// _showKeyboard is false, topicId is -1 and _showShopsTopic keeps its field value false,
		// so the choice below falls to the last branch and opens the alphabetical list with topic
		// -1.
		try
		{
			_showKeyboard = getArguments().getBoolean("showKeyboard", false);
			_showShopsTopic = getArguments().getBoolean("showShopsTopic", true);
			topicId = getArguments().getInt("topicId", -1);
			categorieId = getArguments().getInt("categorieId", -1);
			_title = getArguments().getString("title");
			_topicIncludeFilter = getArguments().getStringArray("topicIncludeFilter");
			_topicExcludeFilter = getArguments().getStringArray("topicExcludeFilter");
		}
		catch (Exception e)
		{}
		
		// Intialize buttons
		_buttonShopsByAz = (Button) getView().findViewById(R.id.buttonShopAZ);
		if (_buttonShopsByAz != null)
		{
			_buttonShopsByAz.setOnClickListener(onClick);
		}
		
		_buttonShopsByTopics = (Button) getView().findViewById(R.id.buttonShopTopics);
		if (_buttonShopsByTopics != null)
		{
			_buttonShopsByTopics.setOnClickListener(onClick);
		}
		
		// Picks the first child. Example: with topicId 5, categorieId -1 and showShopsTopic true,
		// the alphabetical list opens filtered on topic 5. With topicId -1, or with categorieId 3,
		// the topic list opens.
		if (_showKeyboard)
		{
			loadSubFragment(FRAGMENT_SHOPS_AZ, -1, _topicIncludeFilter, _topicExcludeFilter, categorieId);
		}
		else if ( (topicId == -1 || categorieId != -1) && _showShopsTopic)
		{
			loadSubFragment(FRAGMENT_SHOPS_TOPIC, -1, _topicIncludeFilter, _topicExcludeFilter, categorieId);
		}
		else
		{
			loadSubFragment(FRAGMENT_SHOPS_AZ, topicId, _topicIncludeFilter, _topicExcludeFilter, categorieId);
		}
		
		// Runs after the first child is loaded, so _searchText is still null at that point and the
		// first alphabetical child starts with empty text.
		initSearchEditText();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// onStart follows onActivityCreated, so _searchByText is already assigned when the
		// keyboard is shown or hidden here.
		if (_showKeyboard)
		{
			KeyboardHandler.Instance().toogleKeyboard(getActivity().getApplicationContext(), _searchByText, KeyboardHandler.KeyboardState.SHOW);
		}
		else
		{
			KeyboardHandler.Instance().toogleKeyboard(getActivity().getApplicationContext(), _searchByText, KeyboardHandler.KeyboardState.HIDE);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Send event
		if (_tracker != null)
		{
			_tracker.send(new HitBuilders.EventBuilder().setCategory(
			getString(R.string.ga_category_stop_fragment)).setLabel(
			getString(R.string.ga_fragment_shop_list_name)).build());
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_shops,
				container, false);
		return rootView;
	}
	
	@Override
	public void SetParentView(FrameLayout parent)
	{
		super.SetParentView(parent);
	}
	
	@Override
	public FrameLayout GetParentView()
	{
		return super.GetParentView();
	}
	
	@Override
	public void Draw(boolean enabled)
	{
		super.Draw(enabled);
	}
	
	private void initSearchEditText()
	{
		_searchByText = (EditText) getView().findViewById(R.id.editText_search_shops_AtoZ);
		_searchByText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				_searchText = s.toString();
				// While the topic list or no child is shown, typing switches to the alphabetical
				// list. _searchText is set just before, so the new child receives the typed text.
				if (_currentFragment != null && _currentFragment instanceof SubFragmentShopsAz)
				{
					((SubFragmentShopsAz) _currentFragment).onTextChanged(s);
				}
				else if (!(_currentFragment instanceof SubFragmentShopsAz))
				{
					loadSubFragment(FRAGMENT_SHOPS_AZ, -1, _topicIncludeFilter, _topicExcludeFilter, -1);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	
	/**
	 * The selected button gets a blue background and white text, the other the reverse. Both
	 * buttons must exist in the layout, since neither is null-checked here.
	 */
	private void changeButtonColor(boolean isAZ)
	{
		if (isAZ)
		{
			_buttonShopsByAz.setBackgroundResource(R.color.blue);
			_buttonShopsByAz.setTextColor(getResources().getColor(R.color.white));
			_buttonShopsByTopics.setBackgroundResource(R.color.white);
			_buttonShopsByTopics.setTextColor(getResources().getColor(R.color.blue));
		}
		else
		{
			_buttonShopsByAz.setBackgroundResource(R.color.white);
			_buttonShopsByAz.setTextColor(getResources().getColor(R.color.blue));
			_buttonShopsByTopics.setBackgroundResource(R.color.blue);
			_buttonShopsByTopics.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * Always requests the alphabetical list. A topic id above -1 forces a reload even when that
	 * list is already shown; with -1 and the list already shown, nothing changes.
	 */
	public void loadShopsByTopic(int topicId, String[] topicIncludeFilter, String[] topicExcludeFilter, int categorieId)
	{
		loadSubFragment(FRAGMENT_SHOPS_AZ, topicId, topicIncludeFilter, topicExcludeFilter, categorieId);
	}
	
	public void loadSubFragment(String name, int topicId, String[] topicIncludeFilter, String[] topicExcludeFilter, int categorieId)
	{
		try
		{
			Fragment fragment = null;
			boolean bReload = false;
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			
			// Reloads the alphabetical list when another kind is shown or a topic id is given.
			// Example: with the AZ list shown and topicId -1, neither branch runs.
			if (name.contentEquals(FRAGMENT_SHOPS_AZ)
					&& (!(_currentFragment instanceof SubFragmentShopsAz) || topicId > -1))
			{
				// Send event
				if (_tracker != null)
				{
					_tracker.send(new HitBuilders.EventBuilder().setCategory(
					getString(R.string.ga_category_event)).setLabel(
					getString(R.string.ga_label_shop_list_open_by_alpha)).build());
				}
				
				String text = _searchText;
				if (text == null)
				{
					text = "";
				}
				
				// The filters from this call are stored, so later button clicks reuse them. The
				// topic branch below builds its child from these stored fields, not from its own
				// filter parameters.
				_topicIncludeFilter = topicIncludeFilter;
				_topicExcludeFilter = topicExcludeFilter;
				fragment = SubFragmentShopsAz.newInstance(topicId, text, topicIncludeFilter, topicExcludeFilter, categorieId, _title);
				fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
				bReload = true;
				changeButtonColor(true);
			}
			else if (!name.contentEquals(FRAGMENT_SHOPS_AZ) && !(_currentFragment instanceof SubFragmentShopsTopics))
			{
				// With a topic or category given, an event is sent only for the restaurant topic
				// or the services category; other ids send none. With neither given, the general
				// topics event is sent.
				if (topicId > -1 || categorieId > -1)
				{
					if (topicId == ProxyUnityToEclispe.Instance().getTopicIdRestaurant())
					{
						// Send event
						if (_tracker != null)
						{
							_tracker.send(new HitBuilders.EventBuilder().setCategory(
							getString(R.string.ga_category_event)).setLabel(
							getString(R.string.ga_label_shop_list_open_by_topic_restaurant)).build());
						}
					}
					else if (categorieId == ProxyUnityToEclispe.Instance().getCategoryIdServices())
					{
						// Send event
						if (_tracker != null)
						{
							_tracker.send(new HitBuilders.EventBuilder().setCategory(
							getString(R.string.ga_category_event)).setLabel(
							getString(R.string.ga_label_shop_list_open_by_topic_services)).build());
						}
					}
				}
				else
				{
					// Send event
					if (_tracker != null)
					{
						_tracker.send(new HitBuilders.EventBuilder().setCategory(
						getString(R.string.ga_category_event)).setLabel(
						getString(R.string.ga_label_shop_list_open_by_topics)).build());
					}
				}
				
				fragment = SubFragmentShopsTopics.newInstance(_topicIncludeFilter, _topicExcludeFilter, categorieId, _title);
				fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
				bReload = true;
				changeButtonColor(false);
			}
			
			// When neither branch ran, the transaction is left uncommitted and _currentFragment
			// keeps the child already shown.
			if (bReload)
			{
				_currentFragment = fragment;
				fragmentTransaction.replace(R.id.frameShopsListContainer, _currentFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Null until onActivityCreated has called initSearchEditText.
	 */
	public EditText getEditTextView()
	{
		return _searchByText; 
	}
}
