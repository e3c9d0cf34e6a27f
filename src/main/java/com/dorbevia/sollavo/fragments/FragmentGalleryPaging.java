/*
 * Draws a row of small page-indicator buttons for a gallery into a LinearLayout of the host
 * activity and reports taps to an IGalleryFragmentCommunicator. newInstance stores the button
 * count, onActivityCreated creates that many buttons, and selectButton marks one as current by
 * showing it fully opaque and the others half transparent. reset followed by addButtons rebuilds
 * the row for a new count.
 */
package com.dorbevia.sollavo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.interfaces.IGalleryFragmentCommunicator;

import java.util.ArrayList;

public class FragmentGalleryPaging extends BaseFragmentPage {

	private IGalleryFragmentCommunicator _communicator;
	/**
	 * Sizes are raw pixels, as LayoutParams takes them, and the width also serves as the gap
	 * between buttons.
	 */
	private final int BUTTON_WIDTH = 25;
	private final int BUTTON_HEIGHT = 25;
	
	private ArrayList<Button> _buttons;
	private LinearLayout _layout;
	private Context _context;
	public FragmentGalleryPaging() {
		
	}
	
	public static FragmentGalleryPaging newInstance(int buttonsCount){
		FragmentGalleryPaging f = new FragmentGalleryPaging();
		
		Bundle args = new Bundle();
		args.putInt("count", buttonsCount);
		f.setArguments(args);
		
		return f;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_layout = (LinearLayout)getActivity().findViewById(R.id.fragmentSlider_puce_layout);
		// Throws if the fragment was not created through newInstance, since getArguments() is then
		// null.
		int buttonsCount = getArguments().getInt("count");
		_context = getActivity().getApplicationContext();
		_buttons = new ArrayList<Button>();
		addButtons(buttonsCount);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery_paging, container, false);
		return rootView;
	}
	
	public void setCommunicator(IGalleryFragmentCommunicator communicator){
		_communicator = communicator;
	}
	
	public void selectButton(int id){
		if(_buttons != null){
			// An id outside 0 to size-1 leaves every button at alpha 128, so none appears
			// selected.
			for(int i = 0 ; i < _buttons.size() ; i++){
				if(i == id){
					_buttons.get(i).getBackground().setAlpha(255);
				}else{
					_buttons.get(i).getBackground().setAlpha(128);
				}
			}
		}
	}
	
	public void reset(){
		if(_layout != null){
			// Empties both the drawn row and the list, so a following addButtons starts again with
			// tag 0 and no margin on the first button.
			_layout.removeAllViews();
		}
		if(_buttons != null){
			_buttons.clear();
		}
	}
	
	public void addButtons(int nb){
		// Tags are the loop index, not the list position, so calling this on a non-empty list
		// without reset repeats tags; the list and layout must already exist from
		// onActivityCreated.
		for(int i = 0 ; i < nb ; i++){
			_buttons.add(buildButton(i));
		}
	}
	
	private Button buildButton(int id){
		Button btn = new Button(_context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT);
		// Every button after the first gets a 25 px left margin, so 3 buttons span 25 + 25 + 25 +
		// 25 + 25 = 125 px.
		if(_buttons.size() >= 1){
			params.setMargins(BUTTON_WIDTH, 0, 0, 0);
		}
		btn.setTag(id);
		btn.setGravity(Gravity.CENTER_VERTICAL);
		btn.setBackgroundResource(R.drawable.button_gallery);
		// Drawables of one resource share their alpha until mutated, so every button gets its own.
		btn.getBackground().mutate();
		// Only button 0 starts fully opaque, so the first page appears selected before any
		// selectButton call.
		if(id > 0){
			btn.getBackground().setAlpha(128);
		}

		btn.setLayoutParams(params);
		btn.setOnClickListener(onClick);
		_layout.addView(btn);
		return btn;
	}
	
	private View.OnClickListener onClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Without a communicator taps are ignored entirely, including the highlight change.
			if(_communicator != null){
				int id = (Integer)v.getTag();
				selectButton(id);
				_communicator.onClickOnButton(id);
			}
			
		}
		
	};
}
