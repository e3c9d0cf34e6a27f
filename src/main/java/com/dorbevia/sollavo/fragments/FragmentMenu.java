/*
 * Builds the main menu screen: a grid of title items read from three parallel resource arrays, an
 * info button, and a FragmentSlidePager gallery placed in the gallery container under the tag
 * fragmentGallery. onActivityCreated wires all of these and registers a global-layout listener.
 * That listener keeps calling resizeItemsLogo until it succeeds, splitting vertical space between
 * top bar, slider and grid by weight and scaling the item images to fit. Grid clicks and the info
 * button are forwarded to the host activity, which must implement IFragmentCommunicator. The
 * gallery's auto-play is started in onResume and stopped in onPause and onStop.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dorbevia.sollavo.adapter.ArrayAdapterMainMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.interfaces.IFragmentCommunicator;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.TitleItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentMenu extends Fragment implements AdapterView.OnItemClickListener, IFragmentCommunicator 
{
	//---------------------------------  VARIABLES  ---------------------------------\\
	public final static String FragmentName = "FragmentMenu";
	
	private View _root;
	private GridView _menuList;
	private Button _button_app_info;	  

	private View _sliderImages;
	private Fragment _fragmentGallery;
	
	private IFragmentCommunicator _communicator;
	private Activity _activity;
	private Context _context;
	
	/**
	 * Index of the last clicked grid item, or the one restored from the activity after rotation.
	 */
	private int _selectedIndex = 0;

	/**
	 * Set once resizeItemsLogo completes, so later global-layout passes skip the resize.
	 */
	private boolean _isResizeDone;
	/**
	 * Becomes true 1500 ms after onActivityCreated; until then, info button clicks are ignored.
	 */
	private boolean _timerAnimation;
	/**
	 * Remaining retries for resizeItemsLogo; retries happen while it is at least zero, so starting
	 * from 5, at most six delayed retries run.
	 */
	private int _resizeScreenTriesNumber = 5;
	
	//---------------------------------  EVENT  ---------------------------------\\
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		_isResizeDone = false;
		_timerAnimation = false;
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				_timerAnimation = true;
			}
		}, 1500);
		
		_activity = getActivity();
		_context = _activity.getApplicationContext();
		// Throws ClassCastException if the host activity does not implement IFragmentCommunicator.
		_communicator = (IFragmentCommunicator) _activity;			
		
		_fragmentGallery = null;
		// _root is set in onCreateView, which runs before onActivityCreated, so it is available
		// here.
		_sliderImages = _root.findViewById(R.id.mainMenu_htmlContent_layout);
		try
		{
			FragmentTransaction ft = _activity.getFragmentManager().beginTransaction();
			_fragmentGallery = new FragmentSlidePager();
			// This tag must match the one refreshView looks up.
			ft.replace(R.id.layout_galleryContainer, _fragmentGallery, "fragmentGallery");
			ft.addToBackStack(null);
			ft.commit();
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		
		_menuList = (GridView) _activity.findViewById(R.id.mainMenu_menu_grid);
		List<TitleItem> titleItemsList = LoadTilteItemsList();        
		ArrayAdapterMainMenu adapter = new ArrayAdapterMainMenu(_context, R.array.itemsTitleText, titleItemsList);
		_menuList.setAdapter(adapter);
		_menuList.setOnItemClickListener(this);
		
		_button_app_info = (Button) _activity.findViewById(R.id.topbar_home_button_info); 	
		_button_app_info.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(_timerAnimation)
				{
					_communicator.loadPrimaryFragment("fragmentAppInfo");
				}				
			}
		});
		
		// check if a detail page was open
		if (savedInstanceState != null)           
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Only on recreation in landscape: the activity supplies the previously selected
				// index and shows its details again.
				try
				{
					// get last detail position
					_selectedIndex = _communicator.getSelectedIndex();
					_communicator.showDetails(_selectedIndex);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		
		// The listener stays registered and the flag stops repeat resizes; if the grid adapter is
		// still empty, nothing is set, so the next layout pass tries again.
		_sliderImages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 	
		{
			@Override
			public void onGlobalLayout() 
			{
				if(!_isResizeDone)
				{
					resizeItemsLogo();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		_root = inflater.inflate(R.layout.fragment_menu, container, false);		
		return _root;
	}
	
	/**
	 * Posts to the UI thread, so it may be called from any thread; it forces the root to
	 * re-measure and asks the gallery, if present, to refresh.
	 */
	public void refreshView() 
	{
		_activity.runOnUiThread(new Runnable() 
		{
	      @Override
	      public void run() 
	      {
	    	  try
	    	  {
	    		  if(_root != null)
	    		  {
		  			_root.invalidate();
					_root.requestLayout();
					_root.refreshDrawableState();
	    		  }
	    		  
					Fragment frag = _activity.getFragmentManager().findFragmentByTag("fragmentGallery");
					if(frag != null)
					{
						((FragmentSlidePager) frag).refresh();
					}
				} 
	    	  catch (Exception e) 
	    	  {
				e.printStackTrace();
			}
	      }
		});
	}

	@Override	
	public void onItemClick(AdapterView<?> datas, View which, int index, long id) 
	{
		// Clicks are handled only while the host reports the menu as open, and only for items
		// marked clickable.
		if (_communicator.isOpen())
		{
			// get the title item for the selected position
			TitleItem item = (TitleItem) datas.getItemAtPosition(index);
			if (item != null && item.getIsClickable())
			{
				_selectedIndex = index;
	
				// tell the activity to show the detail fragment or a new page following the menu button position
				_communicator.showDetails(_selectedIndex);
	
				// hide the side menu after 150 ms to let the detail fragment initialize its layout
				new Handler().postDelayed(new Runnable() 
				{
					public void run()
					{
						_communicator.toogleMenu();
					}
				}, 150);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	

	//---------------------------------  METHODE  ---------------------------------\\
	private ArrayList<TitleItem> LoadTilteItemsList()
	{
		// The text array's length drives the loop, and the image and display-state arrays are read
		// at the same index; a nonzero state marks an item as displayed. Each title text serves as
		// both name and translation key. Items whose translation is empty or starts with an
		// underscore are dropped. If any read throws, the items collected so far are returned.
		ArrayList<TitleItem> list = new ArrayList<TitleItem>();
		
		try 
		{
			String[] titlesText = getResources().getStringArray(R.array.itemsTitleText);
			String[] titlesImages = getResources().getStringArray(R.array.itemsTitleName);
			int[] titlesDisplayState = getResources().getIntArray(R.array.itemsTitle_display_state);
			
			for (int i = 0; i < titlesText.length; i++) 
			{			
				int id = i;
				String name = titlesText[i];
				String translationKey = titlesText[i];
				int imageId = Helper.GetResId(titlesImages[i]);
				boolean isDisplayed = titlesDisplayState[i] == 0 ? false : true;
				
				TitleItem item = new TitleItem(id, name, translationKey, imageId, isDisplayed);
				if(item.getTranslation().length() > 0) 
				{
					if(!item.getTranslation().startsWith("_")) 	list.add(item);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return list;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Calling through a null _fragmentGallery, left by a failed transaction, throws; the
		// exception is caught here and only a stack trace is printed.
		try
		{
			((FragmentSlidePager) _fragmentGallery).stopAutoPlay();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop ()
	{
		super.onStop ();
		try
		{
			((FragmentSlidePager) _fragmentGallery).stopAutoPlay();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			((FragmentSlidePager) _fragmentGallery).startAutoPlay();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Weights are fractions of screen height. With a 1080 by 1920 screen, a slider dimension ratio
	 * of 2 and a top weight of 0.1, the slider gets 1080 / 2 / 1920 = 0.28125. The grid gets 1 -
	 * 0.1 - 0.28125 = 0.61875, about 1188 px. The first grid child's height then moves one pixel
	 * at a time until three rows plus two spacings cross that height. The step count shifts the
	 * base image size, which is then divided by 1.2 when a navigation bar exists.
	 */
	private void resizeItemsLogo()
	{
		try
		{
			float constant = 1;
			if (Helper.hasNavigationBar(_context)) constant = 1.2f;
		
			float topAreaWeight = 0;
			float sliderAreaWeight = 0;
			float itemsAreaWeight = 0;
			float itemsAreaHeight = 0;
	        
			Point sizeScreen = new Point();
	        		
	        _menuList = (GridView) _root.findViewById(R.id.mainMenu_menu_grid);
	        if(_menuList != null && _menuList.getAdapter().getCount() > 0)
	        {
	        	WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	        	Display display = wm.getDefaultDisplay();
	        	display.getSize(sizeScreen);
	        	
				View topContainer = _root.findViewById(R.id.mainMenu_topBar_layout);
				LinearLayout.LayoutParams params1 = null;
				if(topContainer != null)
				{
					params1 = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
					topAreaWeight = params1.weight;
				}	
				
				View sliderContainer = _root.findViewById(R.id.mainMenu_htmlContent_layout);
				if(sliderContainer != null)
				{
					LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) sliderContainer.getLayoutParams();
					
					float screenSliderRatio = _context.getResources().getDimension(R.dimen.slider_image_width) / _context.getResources().getDimension(R.dimen.slider_image_height);
				        
					sliderAreaWeight = sizeScreen.x / screenSliderRatio / sizeScreen.y;
					params2.weight = sliderAreaWeight;
					sliderContainer.invalidate();
					
		            for (int i = 0; i < ((ViewGroup) sliderContainer).getChildCount(); i++)
					{
						((ViewGroup) sliderContainer).getChildAt(i).invalidate();
					}	
				}
				
				View itemsContainer = _activity.findViewById(R.id.mainMenu_menu_layout);
				LinearLayout.LayoutParams params3 = null;
				if(itemsContainer != null)
				{
					params3 = (LinearLayout.LayoutParams) itemsContainer.getLayoutParams();
					
					itemsAreaWeight = 1-topAreaWeight-sliderAreaWeight;
					params3.weight = itemsAreaWeight;
					itemsAreaHeight =(int) (sizeScreen.y * itemsAreaWeight);
					itemsContainer.invalidate();
				}
				
				float verticalSpacing = _context.getResources().getDimension(R.dimen.menu_button_vertical_space);
				// Throws when the grid has no laid-out child yet; the catch block then schedules a
				// retry.
				float buttonHeight = _menuList.getChildAt(0).getHeight();
				float reductionFactor = 0;
				
				if(itemsAreaWeight < sliderAreaWeight)
				{
					while (buttonHeight*3 + verticalSpacing*2 > itemsAreaHeight)
					{
						buttonHeight -= 1;	
						reductionFactor += 1;
					}
				}
				else
				{
					while (buttonHeight*3 + verticalSpacing*2 < itemsAreaHeight)
					{
						buttonHeight += 1;	
						reductionFactor -= 1;
					}
				}	
				
				int imagesHeightInDp = (int) ((_context.getResources().getDimension(R.dimen.menu_button_image_width) - reductionFactor) / constant);			
		        
		        for (int i = 0; i < _menuList.getChildCount(); i++)
		        {
					View image = _menuList.getChildAt(i).findViewById(R.id.titleItemImage);
					if(image != null)
					{
						LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) image.getLayoutParams();
						params4.height = imagesHeightInDp;	
						params4.width = imagesHeightInDp;
						image.invalidate();
					}
		        }				
				
				View itemsContainer2 = _activity.findViewById(R.id.mainMenu_menu_layout);
				float ItemContainerHeight = itemsContainer2.getHeight();
		        
				// Set before refreshView, so the layout pass it triggers does not start another
				// resize.
				_isResizeDone = true;
		        refreshView();        		
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Each failure retries 800 ms later until the counter drops below zero.
			if(_resizeScreenTriesNumber >= 0)
			{
				_resizeScreenTriesNumber -= 1;
				
				new Handler().postDelayed(new Runnable()
				{
					public void run() 
					{
						resizeItemsLogo();
					}
				}, 800);
			}
		}
	}

	//*** DO NOT DELETE --> Methods required to implements IFragmentCommunicator ***\\

	@Override
	public void showDetails(int index) {}

	@Override
	public void toogleMenu(){}

	@Override
	public boolean isOpen() { return false; }

	@Override
	public int getSelectedIndex() { return 0; }

	@Override
	public void setSelectedIndex(int index) {}

	@Override
	public boolean onBackButtonPressed() { return false; }

	@Override
	public void loadPrimaryFragment(String Name) {}

	@Override
	public void onFragmentLoaded() {}
}
