/*
 * Follows the same flow as the category parser: the base class receives the stream, and getTopic
 * reads its JSON object into a TopicItem.
 */
package com.dorbevia.sollavo.data.map;

import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.model.TopicItem;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTopicParser extends JsonParserBase
{
  public JsonTopicParser(InputStream stream) throws IOException, JSONException
  {
    super(stream);
  }
  
  /**
   * A missing key, or a Translations array shorter than getLangId() plus one, raises
   * JSONException; this method never returns null.
   */
  public TopicItem getTopic() throws JSONException
  {
    JSONObject json = super.getJsonObject();

    int id = json.getInt("Id");
    String name =   json.getJSONObject("TextResource").getString("Name").trim();
    String translation =   json.getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(super.getLangId()).getString("Text").trim();

    TopicItem topic = new TopicItem(id, name, translation);

    return topic;
  }
}
