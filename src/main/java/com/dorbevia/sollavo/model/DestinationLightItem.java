/*
 * Light destination entry: BaseItem fields plus a description and optional arrays of topic and
 * category ids. The shorter constructors pass null for both arrays, so callers must check for null
 * before using them.
 */
package com.dorbevia.sollavo.model;

// to contain light destination item
public class DestinationLightItem extends BaseItem
{
	/**
	 * Unlike name and translation, the description is stored without null-to-"" conversion.
	 */
	private String _description;
	/**
	 * The arrays are stored and returned by reference, so changes made by the caller show through
	 * the getters.
	 */
	private int[] _topicsId; 
	private int[] _categoriesId;
	
	// constructors
	public DestinationLightItem(int id, String name, String translation) {
		// Defaults: empty description, clickable, and no topic or category ids.
		this(id, name, translation, "", true, null, null);
	}
	
	public DestinationLightItem(int id, String name, String translation, String description, boolean isClickable) {
		this(id, name, translation, description, isClickable, null, null);
	}
	
	public DestinationLightItem(int id, String name, String translation, String description, boolean isClickable, int topicsId[], int categoriesId[])
	{
		super(id,name,translation,isClickable);
		_description=description;
		_topicsId=topicsId;
		_categoriesId=categoriesId;
	}

	/**
	 * The overrides only forward to BaseItem.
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
	
	public String getDescription()
	{
		return _description;
	}
	
	public int[] getTopicsId()
	{
		return _topicsId;
	}
	
	public int[] getCategoriesId()
	{
		return _categoriesId;
	}
}
