/*
 * Keeps BaseItem entries sorted by translation as they are added, ignoring case and diacritics.
 */
package com.dorbevia.sollavo.data;

import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.BaseItem;

import java.util.ArrayList;

public class BaseItemsList extends ArrayList<BaseItem> {
	private static final long serialVersionUID = 1L;

	/**
	 * Ordered insertion of item, by translation ignoring case and diacritics
	 */
	@Override
	public boolean add(BaseItem item) {
		boolean isAdded = false;

		for (int i = 0; i < super.size(); i++) {
			String itemNormalized = Helper.RemoveDiacritic(item.getTranslation());
			String currentItemNormalized = Helper.RemoveDiacritic(super.get(i).getTranslation());

			// Insertion goes before the first entry comparing equal or greater, so adding "éclair"
			// to [apple, eclair] lands at index 1.
			if (itemNormalized.compareToIgnoreCase(currentItemNormalized) <= 0) {
				super.add(i, item);
				isAdded = true;
				break;
			}
		}
		// An empty list, or an item greater than all, is appended at the end.
		if (!isAdded) {
			isAdded = super.add(item);
		}
		return isAdded;
	}

	/**
	 * Overrides the Object.clone() method
	 */
	@Override
	public Object clone() {
		BaseItemsList duplicateList = new BaseItemsList();
		duplicateList.addAll(this);
		return duplicateList;
	}
}
