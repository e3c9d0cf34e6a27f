package com.dorbevia.sollavo.data;

import com.dorbevia.sollavo.model.CategoryItem;

import java.util.ArrayList;

/**
 * ArrayList that keeps its items ordered by name.
 *
 */
public class CategoryItemsList extends ArrayList<CategoryItem> {
	private static final long serialVersionUID = 1L;

	/**
	 * Ordered insertion of item, by name ignoring case
	 */
	@Override
	public boolean add(CategoryItem item) {
		boolean isAdded = false;

		for (int i = 0; i < super.size(); i++) {
			// Uses <= so a new item with an equal name goes before the existing ones. If no name
			// is greater, it is appended at the end.
			if (item.getName().compareToIgnoreCase(super.get(i).getName()) <= 0) {
					super.add(i, item);
					isAdded = true;
					break;
			}

		}
		if (!isAdded) {
			isAdded = super.add(item);
		}
		return isAdded;
	}

}
