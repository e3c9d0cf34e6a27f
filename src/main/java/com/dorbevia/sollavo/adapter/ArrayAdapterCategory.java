/*
 * Shows CategoryItem rows: each getView call fills the itemName text of the given row layout with
 * the category name. The text takes its color from the list_item_selector color state list.
 */
package com.dorbevia.sollavo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.model.CategoryItem;

import java.util.List;

public class ArrayAdapterCategory extends ArrayAdapter<CategoryItem> {

	private Context _context;
    private int _resource;
    private LayoutInflater _inflater;

    public ArrayAdapterCategory(Context context, int resource, List<CategoryItem> objects) {
        super(context, resource, objects);
        _context = context;
        _resource = resource;
        _inflater = LayoutInflater.from(_context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {
        // A new row is inflated on every call from the constructor's layout, whose root must be a
        // RelativeLayout or the cast fails.
        RelativeLayout categoryView = (RelativeLayout) _inflater.inflate(_resource, null);
        CategoryItem category = getItem(position);
        
        TextView textViewName = (TextView)categoryView.findViewById(R.id.itemName);
        textViewName.setText(category.getName());
        // A color state list lets the text color follow the row's pressed or selected state.
        textViewName.setTextColor((this._context.getResources().getColorStateList(R.drawable.list_item_selector)));
        
        return categoryView;
    }
}
