/*
 * Detail page that shows a text chosen by an index in a TextView found through the activity.
 * newInstance stores the index in the arguments, onActivityCreated reads it back and looks up the
 * text with GetData, and either ChangeData overload can later replace it.
 */
package com.dorbevia.sollavo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevia.sollavo.avoriaz.R;

public class FragmentDetailPage extends BaseFragmentPage {
	private TextView _textView;
	private String 	_selectedData = "";
	private int 	_selectedIndex = 0;
	
	/**
	 * Keeping the index in the arguments Bundle, rather than a field, lets it survive when the
	 * system recreates the fragment.
	 */
	public static FragmentDetailPage newInstance(int index) {
		FragmentDetailPage f = new FragmentDetailPage();
		
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);
		
		return f;
		
	}
	
	public FragmentDetailPage() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail_page, container, false);
		return rootView;
	}
	
	public void ChangeData(int index) {
		_selectedData = GetData(index);
		// Before onActivityCreated the text view is null, so the value is only stored;
		// onActivityCreated then overwrites it with GetData of the argument index, so data set
		// that early is not shown.
		if(_textView!=null) {
			_textView.setText(_selectedData);
		}
	}
	
	public void ChangeData(String data){
		_selectedData = data;
		if(_textView!=null) {
			_textView.setText(_selectedData);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_textView = (TextView)getActivity().findViewById(R.id.textViewDetail);
		_selectedData = "";
		try{
			// Without arguments getArguments() returns null and this call throws; the catch falls
			// back to index 0.
			_selectedIndex = getArguments().getInt("index");
		}catch(Exception ex) {
			_selectedIndex = 0;
		}
		_selectedData = GetData(_selectedIndex);
		ChangeData(_selectedData);
	}
	
	/**
	 * These overrides only call the base methods, but declaring them public lets code outside the
	 * package call them on this class.
	 */
	@Override
	public void SetParentView(FrameLayout parent){
		super.SetParentView(parent);
	}
	
	@Override
	public FrameLayout GetParentView() {
		return super.GetParentView();
	}
	
	@Override
	public void Draw(boolean state) {
		super.Draw(state);
	}
	
	/**
	 * Methode bouchon
	 */
	private String GetData(int index){
		// Returns an empty string for every index, so index-based changes always set empty text.
		return "";
	}
}
