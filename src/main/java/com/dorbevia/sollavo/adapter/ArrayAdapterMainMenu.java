/*
 * Lists menu TitleItems, where only rows flagged clickable can be selected and show an image; the
 * rest act as plain titles. areAllItemsEnabled and isEnabled tell the list which rows respond, and
 * getView reads the same flag to decide on the image. Rows are taken from convertView when given
 * and reset before being filled.
 */
package com.dorbevia.sollavo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.model.TitleItem;

import java.util.List;

public class ArrayAdapterMainMenu extends ArrayAdapter<TitleItem> {
	
    private List<TitleItem> _titleItemsList = null;
    
    public ArrayAdapterMainMenu(Context context, int textViewResourceId, List<TitleItem> objects) {
        super(context, textViewResourceId, objects);
        _titleItemsList = objects;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as selectable.
        return false;
    }
	
    @Override
    public boolean isEnabled(int position) {
    	// The clickable flag decides both whether the row can be selected and whether getView
    	// gives it an image.
    	TitleItem titleItem = _titleItemsList.get(position);
    	return titleItem.getIsClickable();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	if (view == null) {
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates item_menu, not the resource id passed to the constructor.
            view = inflater.inflate(R.layout.item_menu, null);
    	}

    	TitleItem item = _titleItemsList.get(position);
    	boolean isClickableItem = item.getIsClickable();

    	if (item != null && view != null) {	            
    		TextView textView = (TextView) view.findViewById(R.id.titleItemText);
			if (textView != null) {
				textView.setText(item.getTranslation());
			}
			
			// A recycled row drops the image of the row it showed before.
			((ImageView) view.findViewById(R.id.titleItemImage)).setImageDrawable(null);
			// Si se trata de un elemento clicable seteamos su imagen
			if (isClickableItem) { 
				// Only clickable rows get an image; the others keep the empty image set just
				// above.
				ImageView imageView = (ImageView) view.findViewById(R.id.titleItemImage);
				if (imageView != null) {
					// An image id of -1 means no image, and the row keeps none.
					if (item.getImageId() != -1) {
						imageView.setImageResource(item.getImageId());
					}
				}
			}
    	}            
    	return view;
    }
    
    /**
     * Returns null rather than throwing when the list is null or the position is at or past its
     * end, e.g. position 3 in a list of 3.
     */
    public TitleItem getItemAt(int position) {
    	TitleItem item = null;
    	if (_titleItemsList != null) {
    		if (position < _titleItemsList.size()) {
    			item = _titleItemsList.get(position);
    		}
    	}
    	return item;
    }
}
