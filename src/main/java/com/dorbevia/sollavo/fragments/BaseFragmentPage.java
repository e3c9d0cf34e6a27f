/*
 * Base for the app's page fragments: it binds the hosting activity as an IFragmentCommunicator
 * when it implements it, to forward back presses, and can show or hide a parent FrameLayout that a
 * subclass supplies.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.dorbevia.sollavo.interfaces.IFragmentCommunicator;

public abstract class BaseFragmentPage extends Fragment {

	private FrameLayout _parent;
	
	private IFragmentCommunicator _communicator;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			// An activity that does not implement the interface makes the cast fail; the field
			// stays null and back presses then return false.
			_communicator = (IFragmentCommunicator)getActivity();
		}catch(Exception ex){
			// si erreur on ignore, parametre optionnel
		}
	}


	
	
	protected void SetParentView(FrameLayout parent) {
		_parent = parent;
	}
	
	protected FrameLayout GetParentView() {
		return _parent;
	}
	
	/**
	 * Does nothing until SetParentView has been given a layout; hiding uses GONE, so the layout
	 * also gives up its space.
	 */
	protected void Draw(boolean state) {
		if(_parent != null) {
			if(state) {
				_parent.setVisibility(View.VISIBLE);
			}
			else {
				_parent.setVisibility(View.GONE);
			}
			_parent.invalidate();
		}
	}
	
	public boolean onBackButtonPressed(){
		if(_communicator == null){
			// Binding is retried here because the field is still null when this runs before
			// onActivityCreated or after a failed cast there.
			try{
				_communicator = (IFragmentCommunicator)getActivity();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(_communicator != null){
			return _communicator.onBackButtonPressed();
		}
		return false;
		
	}
}
