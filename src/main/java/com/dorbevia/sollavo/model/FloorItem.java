/*
 * Floor entry with no state beyond BaseItem, so its fields and null handling all come from the
 * base class. The short constructor makes the floor clickable, and each override only forwards to
 * the base implementation.
 */
package com.dorbevia.sollavo.model;

// get floor information
public class FloorItem extends BaseItem
{
	public FloorItem(int id, String name, String translation) {
		this(id, name, translation, true);
	}
	
	public FloorItem(int id, String name, String translation, boolean isClickable)
	{
		super(id, name, translation, isClickable);
	}

	/**
	 * The forwarding overrides change neither behaviour nor visibility.
	 */
	@Override
	protected void setId(int id) {
		super.setId(id);
	}

	@Override
	protected void setIsClickable(boolean isClicable) {
		super.setIsClickable(isClicable);
	}

	@Override
	protected void setName(String name) {
		super.setName(name);
	}

	@Override
	protected void setTranslations(String translations) {
		super.setTranslations(translations);
	}
	
	public int getId()
	{
		return super.getId();
	}
	
	public boolean getIsClickable()
	{
		return super.getIsClickable();
	}
	
	public String getName()
	{
		return super.getName();
	}
	
	public String getTranslation()
	{
		return super.getTranslation();
	}
}
