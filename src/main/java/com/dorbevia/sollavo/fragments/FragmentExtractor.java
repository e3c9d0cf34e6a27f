/*
 * Page fragment that only inflates the fragment_extractor layout; every other override calls the
 * BaseFragmentPage behaviour unchanged, so back presses reach the host activity when it implements
 * IFragmentCommunicator and return false otherwise.
 */
package com.dorbevia.sollavo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevia.sollavo.avoriaz.R;

public class FragmentExtractor extends BaseFragmentPage {
	public FragmentExtractor() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_extractor, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void SetParentView(FrameLayout parent){
		super.SetParentView(parent);
	}
	
	@Override
	protected FrameLayout GetParentView() {
		return super.GetParentView();
	}
	
	@Override
	protected void Draw(boolean state) {
		super.Draw(state);
	}
	
	@Override
	public boolean onBackButtonPressed(){
		return super.onBackButtonPressed();
	}
}
