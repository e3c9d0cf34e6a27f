/*
 * Title entry that adds an image id to the BaseItem fields. The image id is the only value here
 * with a public setter; the rest change only through the protected forwarding setters.
 */
package com.dorbevia.sollavo.model;

public class TitleItem extends BaseItem
{
	/**
	 * Stays -1 unless the full constructor or setImageId supplies another value.
	 */
	private int _imageId;
	
	public TitleItem(int id)
	{
		// Empty name and translation, image id -1, clickable.
		this(id,"", "", -1,true);
	}
	
	public TitleItem(int id, String name)
	{
		// The name also serves as the translation.
		this(id, name, name, -1,true);
	}
	
	public TitleItem(int id, String name, String translation, int imageId, boolean isClickable)
	{
		super(id, name, translation,isClickable);
		_imageId=imageId;
	}
	
	public int getImageId()
	{
		return _imageId;
	}
	
	public void setImageId(int imageId)
	{
		_imageId=imageId;
	}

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
