package com.dorbevia.sollavo.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.BaseItem;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.TopicItem;

import java.util.TreeMap;

/**
 * Adapter for BaseItem rows with an alphabetical section index built on a background task each
 * time the rows change. getFilter returns null until the first such task has finished.
 */
public class ArrayAdapterBaseItem extends ArrayAdapter<BaseItem> implements SectionIndexer {
	
	private Context _context;
    private int _resource;
    
    private LayoutInflater _inflater;
    private BaseItemFilter _filter;
    private BaseItemsList _items;
    /**
     * Maps the uppercased first letter of each translation to the position of the first item with
     * that letter. TreeMap keeps the keys sorted, so _letters comes out in alphabetical order.
     */
    private TreeMap<String, Integer> _alphaIndex;
    private String[] _letters;
    private boolean _stop;
    
    public ArrayAdapterBaseItem(Context context, int resource, BaseItemsList objects) {
        super(context, resource, objects);
        _context = context;
        _resource = resource;
        _inflater = LayoutInflater.from(_context);
        _filter = null;
        _items = objects;
        _stop = false;
        _alphaIndex = new TreeMap<String, Integer>();
        updateFilter();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {
    	BaseItem item = getItem(position);
    	
        // Recycled rows are reused as they are. The layout must hold R.id.itemName for
        // destinations and R.id.textView_topicName for topics.
        if (convertView == null) {
            convertView = _inflater.inflate(_resource, null);
        }
        
        if (item instanceof DestinationLightItem){
        	TextView textViewName = (TextView)convertView.findViewById(R.id.itemName);
        	textViewName.setText(Html.fromHtml(item.getTranslation()));
        	textViewName.setTextColor((this._context.getResources().getColorStateList(R.drawable.list_item_selector)));
        }
        
        // Los topic solo son TextView
        else if (item instanceof TopicItem){
        	TextView textViewName = (TextView)convertView.findViewById(R.id.textView_topicName);
        	textViewName.setText(Html.fromHtml(item.getTranslation()));
        	textViewName.setTextColor((this._context.getResources().getColorStateList(R.drawable.list_item_selector)));
        }
        
        return convertView;
    }

    
    /******************  ambos sectionindexer  ********************/
	@Override
	public int getPositionForSection(int section) {
		try{
			// A section out of range, or a letter not in the index, gives position 0.
			if (_letters != null && _letters.length > section && _alphaIndex != null && _alphaIndex.containsKey(_letters[section]))
	        	return _alphaIndex.get(_letters[section]);
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return 0;
    }

	@Override
	public int getSectionForPosition(int position) {
        try{
	        if (_letters != null && _alphaIndex != null){
		        // Returns the last section whose first position is at or below position. With
		        // A=0 and B=5, position 5 gives 1. Anything not matched falls through to 0.
		        for (int i = (_letters.length - 1); i >= 0; i--) {
		        	if (position >= (_alphaIndex.get(_letters[i]))) {
		            	return i;
		            }
		        }
	        }
	    } catch (Exception ex){
			ex.printStackTrace();
		}
        return 0;
    }
	
	@Override
	public Object[] getSections() {
		return _letters;
	}
	
    @Override
    public Filter getFilter() {
    	return _filter;
    }
    
    /**
     * Once set, the index task, filtering and publishing all stop and drop their results.
     */
    public void stop(){
    	_stop = true;
    }
	
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Each change rebuilds the index for the rows now held; publishing refills the rows without
        // a notice for each add() and comes back here once.
        updateFilter();
    }
    
    private void updateFilter(){
    	
    	// Builds the index whenever there are items; the first index also makes the filter.
    	if (_items != null && _items.size() != 0){	
	    	AsyncTask<BaseItemsList, Void, BaseItemsList> task = new AsyncTask<BaseItemsList, Void, BaseItemsList>() {
	    		// Filled on the worker thread and handed whole to the UI thread, which reads the index.
	    		private TreeMap<String, Integer> _index = new TreeMap<String, Integer>();
	    		
				@Override
	    		protected BaseItemsList doInBackground (BaseItemsList... param)
	    		{
					BaseItemsList items = param[0];
					for (int i = 0; i < items.size(); i++) {
						if (_stop)
							break;
						
						BaseItem baseItem = items.get(i);
						String letter;
						// Items with an empty translation are grouped under the "" key, which
						// sorts before every letter.
						if (baseItem.getTranslation().length() == 0)
							letter = "";
						else
							letter = baseItem.getTranslation().toUpperCase().substring(0, 1);
						
						// The first position seen for a letter wins; later items with the same
						// letter are not recorded.
						if (!_index.containsKey(letter))
							_index.put(letter, i);
					}
					
					return items;
				}
	    		
				@Override
	    		protected void onPostExecute (BaseItemsList items) 
	            {
					if (!_stop){
						super.onPostExecute(items);
						_alphaIndex = _index;
						_letters = _index.keySet().toArray(new String[_index.size()]);
						if (_filter == null)
							_filter = new BaseItemFilter(items);
						// The fast-scroller reads the sections again only after a change notice.
						ArrayAdapterBaseItem.super.notifyDataSetChanged();
					}
	            }
			};
			// A copy, as publishing refills the adapter's list on the UI thread meanwhile.
			task.execute((BaseItemsList) _items.clone());
    	}
    }
    
    public class BaseItemFilter extends Filter {
        
    	private BaseItemsList _destinationsList;
        private BaseItemsList _destinationsListFiltered;
        
        public BaseItemFilter(BaseItemsList destinationsList) {
            // The clone keeps the full list. publishResults clears and refills the adapter's own
            // list.
            this._destinationsList = (BaseItemsList) destinationsList.clone();
            this._destinationsListFiltered = destinationsList;
        }
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	// The constraint and the translations are both lowercased, then stripped of diacritics.
        	String filterSeq = Helper.RemoveDiacritic(constraint.toString().toLowerCase());
            FilterResults result = new FilterResults();
            
            if(filterSeq != null && filterSeq.length() > 0){
                BaseItemsList filt = new BaseItemsList();
                for(int i=0; i<this._destinationsList.size(); i++) {
                	if (_stop)
    					break;
                	
                    BaseItem destination = this._destinationsList.get(i);
                    String translation = Helper.RemoveDiacritic(destination.getTranslation().toLowerCase());
                    if(translation.contains(filterSeq)) {
                        filt.add(destination);
                    }
                }
                result.count = filt.size();
                result.values = filt;
            }
            else {
                synchronized(this) {
                    // An empty constraint restores the full unfiltered copy.
                    result.values = this._destinationsList;
                    result.count = this._destinationsList.size();
                }

            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            
        	if (!_stop){
        		
        		this._destinationsListFiltered = (BaseItemsList) results.values;
                
                // The rows are about to be replaced: no index is built for them.
                ArrayAdapterBaseItem.super.notifyDataSetChanged();
                setNotifyOnChange(false);
                ArrayAdapterBaseItem.this.clear();
                for (int i = 0; i < _destinationsListFiltered.size(); i++){
                	if (_stop)
    					break;
                	BaseItem item = _destinationsListFiltered.get(i);
                    add(item);
                }
                if (!_stop){
                	// One notice for the refilled rows, which also rebuilds the index for them.
                	ArrayAdapterBaseItem.this.notifyDataSetChanged();
                	notifyDataSetInvalidated();
                }
                
            }
        }

    }
}
