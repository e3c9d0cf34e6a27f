/* Stand-in for Google Analytics' hit builders: an event is a map of its fields. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class EventBuilder
	{
		private final Map<String, String> _fields = new HashMap<String, String>();

		public EventBuilder setCategory(String category)
		{
			_fields.put("category", category);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			_fields.put("label", label);
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(_fields);
		}
	}
}
