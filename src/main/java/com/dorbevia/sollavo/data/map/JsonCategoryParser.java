/*
 * Turns the JSON object held by JsonParserBase into a CategoryItem. The constructor hands the
 * stream to the base class and may throw IOException or JSONException.
 */
package com.dorbevia.sollavo.data.map;

import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.model.CategoryItem;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCategoryParser extends JsonParserBase
{
  public static final String CATEGORIES = "Categories";
  
  public JsonCategoryParser(InputStream stream) throws IOException, JSONException
  {
    super(stream);
  }
  
  /**
   * Throws JSONException if Id, TextResource or the translation entry at index getLangId() is
   * absent; with a lang id of 1, the second Translations entry is used. Name and translation are
   * both trimmed.
   */
  public CategoryItem getCategory() throws JSONException
  {
    JSONObject json = super.getJsonObject();

    int id = json.getInt("Id");
    String name =   json.getJSONObject("TextResource").getString("Name").trim();
    String translation =   json.getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(super.getLangId()).getString("Text").trim();

    CategoryItem category = new CategoryItem(id, name, translation);

    return category;
  }
}
