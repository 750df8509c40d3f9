/*
 * Immutable pair of an id and a text, read from a JSON object with the keys "id" and "text". The
 * private constructor makes fromJson the only way to create one.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IdText
{	
	private final int id;
	private final String text;
	
	public static IdText fromJson(JSONObject json) 
	{
		IdText result;
		try
		{
			int id = json.getInt("id");
			String text = json.getString("text");
			result = new IdText(id, text);
		}
		catch (JSONException e)
		{
			// A missing or mistyped key gives the pair 0 and "" instead of an exception, so id 0
			// can also mean a parse failure.
			result = new IdText(0, "");
		}
		return result;
	}	
	
	private IdText(int id, String text)
	{
		this.id = id;
		this.text = text;
	}	
	
	public int getId()
	{
		return id;
	}
	
	public String getText()
	{
		return text;
	}
}
