/*
 * Holds the id, name, translation and clickable flag that the list item subclasses share. Every
 * constructor chains down to the four-argument one. Setters are protected, so only subclasses and
 * this package can change values after construction.
 */
package com.dorbevia.sollavo.model;

// base class to create all object
public class BaseItem {
	protected int Id;
	protected String Name;
	protected String Translation;
	protected boolean IsClickable;

	public BaseItem() {
		// Default item: id -1, empty name and translation, and not clickable.
		this(-1, "", "", false);
	}
	
	public BaseItem(int id, String names, String translations)
	{
		// The three-argument form makes the item clickable.
		this(id, names, translations, true);
	}
	
	public BaseItem(int id, String names, String translations, boolean isClickable)
	{
		Id=id;
		
		// Null name or translation becomes "" here, but setName and setTranslations store null as
		// given.
		if (names==null)
			Name="";
		else
			Name=names;
		
		if (translations==null)
			Translation="";	
		else
			Translation=translations;
		
		IsClickable=isClickable;
	}
	
	protected void setId(int id)
	{
		Id=id;
	}
	
	protected void setIsClickable(boolean isClicable)
	{
		IsClickable=isClicable;
	}
	
	protected void setName(String name)
	{
		Name=name;
	}

	protected void setTranslations(String translations)
	{
		Translation=translations;
	}
	
	public int getId()
	{
		return Id;
	}
	
	public boolean getIsClickable()
	{
		return IsClickable;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public String getTranslation()
	{
		return Translation;
	}
}
