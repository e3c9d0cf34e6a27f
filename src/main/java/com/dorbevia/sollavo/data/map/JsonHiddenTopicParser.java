/*
 * Passes the input stream to JsonParserBase and adds nothing else; construction can throw
 * IOException or JSONException.
 */
package com.dorbevia.sollavo.data.map;

import com.dorbevia.sollavo.data.JsonParserBase;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class JsonHiddenTopicParser extends JsonParserBase
{
  public JsonHiddenTopicParser(InputStream stream) throws IOException, JSONException
  {
    super(stream);
  }
}
