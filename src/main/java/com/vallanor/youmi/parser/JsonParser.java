/*
 * Builds Model objects from JSON text by reflection, matching each JSON key to a declared field of
 * the same name and recursing into nested models and arrays through parseValue.
 */
package com.vallanor.youmi.parser;

import com.vallanor.youmi.models.Model;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	public static Model parse(Class<? extends Model> type, String target) throws InstantiationException, IllegalAccessException, JSONException
	{
		return parseModel(type, new JSONObject(target));
	}
	
	/**
	 * JSON null becomes Java null, and arrays and Model subclasses are converted recursively; any
	 * other value, such as a String or Integer, is returned as is for field.set to accept or
	 * reject.
	 */
	public static Object parseValue(Class<?> type, Object value) throws InstantiationException, IllegalAccessException
	{
		Object ret = value;
		if (value == null)
		{
			ret = null;
		}
		else if (value.equals(JSONObject.NULL))
		{
			ret = null;
		}
		else if (type.isArray())
		{
			ret = parseArray(type.getComponentType(), value);
		}
		else if (Model.class.isAssignableFrom(type))
		{
			// The value must be a JSONObject here, or the cast throws ClassCastException.
			ret = parseModel((Class<? extends Model>)type, (JSONObject)value);
		}
		return ret;
	}
	
	/**
	 * array must be a JSONArray. An element that fails to convert leaves its slot null, or 0 in a
	 * primitive array.
	 */
	public static Object parseArray(Class<?> type, Object array)throws InstantiationException, IllegalAccessException
	{
		Object ret = null;
		
		if (array == null)
		{
			ret = null;
		}
		else
		{
			JSONArray jsonArray = (JSONArray)array;
			ret = Array.newInstance(type, jsonArray.length());
			for (int i = 0, count = jsonArray.length(); i < count; i++)
			{
				try {
					Object objValue = jsonArray.get(i);
					Array.set(ret, i, parseValue(type, objValue));
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	private static Model parseModel(Class<? extends Model> type, JSONObject value) throws InstantiationException, IllegalAccessException
	{
		// Needs an accessible no-argument constructor; only fields declared by type itself are
		// filled, including non-final static ones.
		Model ret = type.newInstance(); 
		if (ret != null)
		{
			Field[] fields = type.getDeclaredFields();
			
			Field.setAccessible(fields, true);
			
			if (fields != null)
			{
				for (int i = 0, count = fields.length; i < count; i++)
				{
					Field field = fields[i];
					if (!Modifier.isFinal(field.getModifiers()))
					{
						// A key missing from the JSON leaves the field at its constructor value;
						// for {"id":5} and an int field id, field.set unboxes the Integer 5.
						Object v = value.opt(field.getName());
						if (v != null) 
						{
							field.setAccessible(true);
							Object objValue = parseValue(field.getType(), v);
							try
							{
								field.set(ret, objValue);
							}
							catch(Exception e)
							{
								// A type mismatch, such as a number for a String field, is printed
								// and the field is skipped.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
}
